import javax.microedition.lcdui.Graphics;

public class TextWrapper {
	private static int defaultMaxLines = 100;
	public static int guard18 = 37818;
	public static int guard19 = 1962;
	private static int measureWidth(String text, Graphics g) {  
		if (guard19 != SplashCanvas.constants[19])
			return 0;
		return g.getFont().stringWidth(text);
	}
	
   public static String[] wrapText(String[] paragraphs, int maxWidth, Graphics g) {
	   if (guard18 != SplashCanvas.constants[18])
		   return null;
      // Up to defaultMaxLines lines are allowed.
      return wrapTextToLines(paragraphs, maxWidth, g, defaultMaxLines);
   }

   /**
    * Wraps each paragraph into lines no wider than maxWidth; an empty paragraph gives one empty
    * line. At most maxLines lines fit.
    */
   public static String[] wrapTextToLines(String[] paragraphs, int maxWidth, Graphics g, int maxLines) {
	   
	   if (guard19 != SplashCanvas.constants[19])
		   return null;
	   
      if (paragraphs.length == 0) {
         return paragraphs;
      } else {
    	  
         String[] result = new String[maxLines];
         int resultIndex = 0;

         StringBuffer currentLine = new StringBuffer("");
         for(int i = 0; i <= paragraphs.length - 1; ++i) {
        	 
            StringBuffer paragraphBuffer = new StringBuffer(paragraphs[i]);
            if (paragraphBuffer.length() == 0) {
               result[resultIndex++] = "";
            }

            while(paragraphBuffer.length() != 0) {
               moveWord(currentLine, paragraphBuffer, maxWidth, g);
               result[resultIndex++] = currentLine.toString();
               currentLine = new StringBuffer("");
            }
         }

         // Lines fill result from index 0, so the non-null entries form a prefix and copy over in
         // order.
         int lineCount = 0;
         for(int i = 0; i <= result.length - 1; ++i) {
            if (result[i] != null) {
               ++lineCount;
            }
         }

         String[] finalResult = new String[lineCount];
         for(int i = 0; i <= lineCount - 1; ++i) {
            finalResult[i] = result[i];
         }

         return finalResult;
      }
   }

   private static void moveWord(StringBuffer line, StringBuffer remaining, int maxWidth, Graphics g) {
	   
	   if (guard18 != SplashCanvas.constants[18])
		   return;
	   
	   
      // This stops one char after the line first exceeds maxWidth, or when the text runs out.
      while(measureWidth(line.toString(), g) <= maxWidth && remaining.length() != 0) {
         line.append(remaining.charAt(0));
         remaining.deleteCharAt(0);
      } 

      // Too wide: push the partial last word back to the remaining text.
      if (measureWidth(line.toString(), g) >= maxWidth) {
    	  
         int lastChar;
         // Chars move back until the line ends in a space, which stays on the line. A line exactly
         // maxWidth wide is cut back too. A line with no space instead breaks its word before the
         // char that overflowed, unless that char stands alone.
         for(lastChar = line.length() - 1; line.toString().indexOf(' ') >= 0 ? line.charAt(lastChar) != ' ' : lastChar > 0 && measureWidth(line.toString(), g) > maxWidth; lastChar = line.length() - 1) {
            remaining.insert(0, line.charAt(lastChar));
            line.deleteCharAt(lastChar);
         }
      }

   }
}
