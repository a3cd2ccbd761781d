/**
 * Holds one board slot: two colour indices and a flag for whether a pair is there. setCell copies
 * values in, as rows shift, and randomize fills the slot with two different colours drawn through
 * the owning MIDlet's random source.
 */
class Cell
{
    public int colorA;
    public int colorB;
    public boolean filled;
    private final biniax owner;

    Cell(biniax owner)
    {
        this.owner = owner;
        this.colorA = 0;
        this.colorB = 0;
        this.filled = false;
    }

    public int getColorA()
    {
        return this.colorA;
    }

    public int getColorB()
    {
        return this.colorB;
    }

    public boolean isFilled()
    {
        return this.filled;
    }

    public void setCell(int colorA, int colorB, boolean filled)
    {
        this.colorA = colorA;
        this.colorB = colorB;
        this.filled = filled;
    }

    public void randomize(int colorCount)
    {
        // With fewer than two colours no distinct pair exists and the loop below could never end,
        // so the cell is left unchanged.
        if (colorCount < 2)
            return;
        this.colorA = biniax.nextRandom(owner, colorCount);
        this.colorB = biniax.nextRandom(owner, colorCount);
        while (this.colorA == this.colorB)
            this.colorB = biniax.nextRandom(owner, colorCount);
        this.filled = true;
    }
}
