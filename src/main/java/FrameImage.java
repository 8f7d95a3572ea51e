/*
 * Holds a decoded PNG with its pixel width and height; the byte-array constructor decodes it and
 * sets bit 1 of flags.
 */
import javax.microedition.lcdui.Image;

public final class FrameImage
{
   public Image image;
   public int width;
   public int height;
   public int flags;

   protected FrameImage( byte[] pngData )
   {
      if( image == null )
      {
         image = Image.createImage( pngData, 0, pngData.length );
         width = image.getWidth();
         height = image.getHeight();
      }

      flags |= 1;	//	Image has been loaded
   }

   protected FrameImage() {}


}
