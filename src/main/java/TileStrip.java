/*
 * Holds the frame offsets of an animated strip cut from one image, with a current frame index that
 * steps forward or back and wraps at either end.
 */
import javax.microedition.lcdui.Image;

public class TileStrip
{
    public byte index;
    public short origin;
    public short stride;
    public short cellWidth;
    public Image image;
    public int[] offsets;
    
    public TileStrip(int frames)
    {
        offsets = new int[frames];
        index = 0;
    }
    
    public void advance()
    {
        if(index == offsets.length - 1)
            index = 0;
        else
            index++;
    }
    
    public void retreat()
    {
        if(index == 0)
            index = (byte)(offsets.length - 1);
        else
            index--;
    }
    
    /**
     * Frame n starts at grid1 + n*frameIncrement, so 10 and 16 give 10, 26, 42. grid0 is kept as
     * origin.
     */
    public void setup(Image bitmap, int grid0, int grid1, int frameSize, int frameIncrement)
    {
        for(int frame=0; frame<offsets.length; frame++)
            offsets[frame] = grid1 + (frame * (short)frameIncrement);
            
        stride = (short)frameIncrement;
        image = bitmap;
        cellWidth = (short)frameSize;
        origin = (short)grid0;
    }
}
