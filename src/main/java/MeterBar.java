/*
 * Draws a gauge, either a vertical bar at the right edge that fills toward a threshold tick and
 * blinks past it, or a horizontal slider at the top centred on the owner's centerX. It also holds
 * static helpers that read packed resources and build forms. Values map to pixels through a 10-bit
 * fixed-point scale. While the bar is pending, setTarget moves the value that paint draws; start
 * ends that phase, after which paint keeps the value fixed and only setValue changes it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class MeterBar
{
    // bar lengths in pixels
    private static final byte SMALL_SPAN = 40;
    private static final byte LARGE_SPAN = 60;

    private int value;
    private int target;
    private SkiRenderer owner;
    private int maxValue;
    /**
     * Pixel offset of the threshold tick, converted once in the vertical constructor.
     */
    private int threshold;

    private boolean inverted;
    /**
     * Pixels per unit of value, times 1024.
     */
    private int scale;
    private boolean vertical;

    private boolean pending = true; // ready to start

    public MeterBar(SkiRenderer owner, int maxValue, int threshold, boolean inverted)
    {
        this.owner = owner;
        this.maxValue = maxValue;
        this.inverted = inverted;

        // maxValue must be non-zero. Example: maxValue 100 gives scale 40960/100 = 409, so
        // threshold 50 maps to (50*409)>>10 = 19 px and a full value to 39 px of the 40 px span.
        this.scale = (SMALL_SPAN << 10) / maxValue;
        this.threshold = (threshold * scale) >> 10;

        this.vertical = true;
    }

    public MeterBar(SkiRenderer owner, int maxValue)
    {
        this.owner = owner;
        this.maxValue = maxValue;

        // Half the span on each side of centre: with maxValue 100 the scale is 30720/100 = 307, so
        // -100 maps to -30700>>10 = -30 px and +100 to 29 px.
        this.scale = (LARGE_SPAN/2 << 10) / maxValue;

        this.vertical = false;
    }

    /**
     * Ends the pending phase at most once, and later calls do nothing; it is synchronized like
     * setTarget and paint, so a paint never sees pending and target half-updated.
     */
    public synchronized void start()
    {
        if (pending)
        {
            pending = false;

            // restart the blink timer
            owner.skier.frameCounter = 0;
        }
    }

    public synchronized void reset()
    {
        // Acts only before start: it fills the bar to maxValue and starts it, after which paint
        // keeps maxValue.
        if (pending)
        {
            value = maxValue;
            start();
        }
    }

    public boolean isStarted()
    {
        return !pending;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Sets value and target together, so it changes the bar even after start, when setTarget is
     * ignored.
     */
    public void setValue(int value)
    {
        this.value = value;
        this.target = value;
    }

    /**
     * Starts the bar and reads its value under one lock.
     */
    public synchronized int startAndGet()
    {
        start();
        return value;
    }

    public int getCurrentValue()
    {
        return value;
    }

    public synchronized void setTarget(int target)
    {
        // Ignored once started. Clamps to maxValue above and to 0 (vertical) or -maxValue
        // (horizontal) below, so a horizontal bar with maxValue 100 turns -150 into -100.
        if (pending)
        {
            this.target = target;

            if (this.target > maxValue)
            {
                this.target = maxValue;
            }
            else if (vertical)
            {
                if (this.target < 0)
                {
                    this.target = 0;
                }
            }
            else
            {
                if (this.target < -maxValue)
                {
                    this.target = -maxValue;
                }
            }
        }
    }

    public synchronized void paint(Graphics g)
    {
        // once started, the value is frozen
        if (!pending)
        {
            target = value;
        }

        // While pending, value takes the latest target, so the bar follows setTarget from frame to
        // frame.
        value = target;
        int offset = (value * scale) >> 10;

        if (vertical)
        {
            paintVertical(g, offset);
        }
        else
        {
            paintHorizontal(g, offset);
        }
    }

    private void paintHorizontal(Graphics g, int offset)
    {
        // The frame is centred horizontally, 61 by 4 pixels near the top.
        final int x = (owner.width - LARGE_SPAN) >> 1;
        final int y = 2;

        paintFrame(g, x, y, LARGE_SPAN + 1, 4);

        // The -1 centres the 3x3 marker on centerX + offset.
        int xl1 = owner.centerX + offset - 1;
        int yl1 = y + 1;

        g.setColor(GameData.colorText);
        g.fillRect(xl1, yl1, 3, 3);

        // centre marker
        if (!GameData.isS40)
        {
            g.setColor(GameData.colorGrid);
            g.fillRect(owner.centerX - 1, yl1, 3, 3);
        }

        g.setColor(GameData.colorBlack);
        // The centre line is drawn last so it stays visible over the slider marker.
        g.drawLine(owner.centerX, yl1, owner.centerX, yl1 + 3);
    }

    private void paintVertical(Graphics g, int offset)
    {
        // Above the threshold the bar is hidden whenever bit 3 of frameCounter is set, that is at
        // counts 8 to 15, 24 to 31 and so on; start resets the counter, so the first eight counts
        // are drawn.
        if (offset > threshold && (owner.skier.frameCounter & (1 << 3)) == (1 << 3))
        {
            // blink
            return;
        }

        final int x = owner.width - 7;
        // Centred vertically, 7 pixels in from the right edge.
        final int y = (owner.height - SMALL_SPAN) >> 1;

        paintFrame(g, x, y, 4, SMALL_SPAN + 1);

        if (offset > threshold)
        {
            g.setColor(GameData.colorPine);
        }
        else
        {
            g.setColor(GameData.colorTrail);
            // Below the threshold the stroke is dotted except on S40; it is reset to SOLID before
            // the tick is drawn.
            if (!GameData.isS40)
            {
                g.setStrokeStyle(Graphics.DOTTED);
            }
        }

        int yl1, yl2, yl3;

        // inverted grows the bar up from the bottom of the frame, otherwise down from the top; yl3
        // places the threshold tick at the same distance from that edge.
        if (inverted)
        {
            yl1 = y + SMALL_SPAN;
            yl2 = yl1 - offset;
            yl3 = yl1 - threshold;
        }
        else
        {
            yl1 = y + 1;
            yl2 = yl1 + offset;
            yl3 = yl1 + threshold;
        }

        // Three one-pixel lines make a 3-pixel-wide bar inside the 4-pixel frame.
        g.drawLine(x + 1, yl1, x + 1, yl2);
        g.drawLine(x + 2, yl1, x + 2, yl2);
        g.drawLine(x + 3, yl1, x + 3, yl2);

        g.setColor(GameData.colorBlack);
        g.setStrokeStyle(Graphics.SOLID);
        // The tick runs across the frame and its grey border.
        g.drawLine(x - 1, yl3, x + 5, yl3);
    }

    private void paintFrame(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(GameData.colorGrid);
        // drawRect covers w+1 by h+1 pixels, so the w+3 by h+3 fill leaves a one-pixel grey border
        // on each side.
        g.fillRect(x - 1, y - 1, w + 3, h + 3);

        g.setColor(GameData.colorBlack);
        g.drawRect(x, y, w, h);
    }

	// loads a source file (from resources) containing several byte arrays in sequence
	// the file starts with the number of arrays and the size of each array (as shorts)
	// srcIndex: index of the first array to load
	// count: number of chunks to load
	public static byte[][] loadByteChunks(String resourceNameParam, Class clazz, int srcIndex, int count)
	{
        byte[][] result = null;

		try 
		{
			DataInputStream dataStream = new DataInputStream(clazz.getResourceAsStream(resourceNameParam));
			
			// The header is a short count, then one short size per chunk; the sizes before
			// srcIndex are summed so the data ahead of the first wanted chunk can be skipped.
			short fileCount = dataStream.readShort();

            int[] byteCounts = new int[fileCount];

            result = new byte[count][];

            int totalSkip = 0;

            for (int i = 0; i < fileCount; i++)
            {
                byteCounts[i] = dataStream.readShort();
                if (i < srcIndex)
                {
                    totalSkip += byteCounts[i];
                }
            }

			if (totalSkip > 0)
            {
                dataStream.skipBytes(totalSkip);
            }

            for (int i = 0; i < count; i++)
            {
                // srcIndex + count must not exceed the file's count, or indexing byteCounts throws
                // ArrayIndexOutOfBoundsException, which is not caught here.
                result[i] = new byte[byteCounts[srcIndex + i]];
                dataStream.readFully(result[i]);
            }
            dataStream.close();

		}
        catch (IOException e)
        {
			// On a read failure the message is printed and result is returned as it stands: null
			// if the header failed, otherwise with the unread entries null.
			System.out.println("Failed to load image:" + e.getMessage());
        }

		return result;
	}

	public static Image[] loadImageArray(String resourceNameParam, Class clazz, int srcIndex, int count)
	{
        byte[][] chunks = loadByteChunks(resourceNameParam, clazz, srcIndex, count);

        Image[] result = new Image[chunks.length];

        for (int i = 0; i < chunks.length; i++)
        {
            result[i] = Image.createImage(chunks[i], 0, chunks[i].length);

            // Each chunk reference is cleared after decoding so its bytes can be collected.
            chunks[i] = null;
        }
        
		return result;
	}

    public static Form createImageMenu(String title, String[] items, boolean center, int size)
    {
        if (PlayCanvas.isS40Model())
        {
            // On S40 models the size is remapped: SIZE_SMALL becomes SIZE_MEDIUM and any other
            // size becomes SIZE_LARGE.
            size = (size == Font.SIZE_SMALL) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
        }

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);

        int lineHeight = font.getHeight() + 1;

        // One line per item plus one pixel; the width becomes the widest item plus 2.
        int height = items.length * lineHeight + 1;
        int width = 0;

        for (int i=0; i < items.length; i++)
        {
            int stringWidth = font.stringWidth(items[i]);
            if (stringWidth > width)
            {
                width = stringWidth;
            }
        }

        width += 2;

        Image offscreen = Image.createImage(width, height);
        Graphics g = offscreen.getGraphics();
        g.setFont(font);
        g.setColor(0x000000);

        int y = 2;
        // Centred text is anchored at mid-width, otherwise one pixel from the left.
        int x = center ? width / 2 : 1;
        int anchor = center ? (Graphics.HCENTER|Graphics.TOP) : (Graphics.LEFT|Graphics.TOP);

        for (int i=0; i<items.length; i++)
        {
            g.drawString(items[i], x, y, Graphics.TOP|anchor);
            y += lineHeight;
        }

        Form result = new Form(title);

        // Image.createImage(Image) gives an immutable copy of the drawing, shown centred as one
        // image item.
        result.append(new ImageItem(null, Image.createImage(offscreen), ImageItem.LAYOUT_CENTER, ""));
        return result;
    }

    public static Form createTextForm(String title, String[] items)
    {
        Form result = new Form(title);
        String itemList = "";

        for (int i = 0; i < items.length; i++)
        {
            // Every item, the last included, ends with a newline, and all of them go into one
            // string item.
            itemList += (items[i] + "\n");
        }
        result.append(itemList);
        return result;
    }
}
