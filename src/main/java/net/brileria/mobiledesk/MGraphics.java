/*
 * Records drawing calls as lines of script text instead of painting pixels, then splices them into
 * the main.html asset. Callers reset the buffer with startCalls, draw through the overridden
 * Canvas methods, and collect the finished page with stopCalls. Each draw method first passes its
 * Paint to append(Paint), which copies style and color into an MPaint; MPaint's overridden setters
 * write their own lines into the same calls buffer, so color and style lines land just before the
 * draw line they belong to.
 */
package net.brileria.mobiledesk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MGraphics extends Canvas
{
    /**
     * Shared by this class and the inner MPaint, which writes through the outer append(String); it
     * is replaced, not cleared, by startCalls.
     */
    private StringBuffer calls = new StringBuffer();
    
    /**
     * The MPaint is not kept: copying style and color only serves to trigger its overridden
     * setters, which emit the matching lines.
     */
    private void append(Paint paint)
    {
        MPaint mpaint = new MPaint();
        mpaint.setStyle(paint.getStyle());
        mpaint.setColor(paint.getColor());
    }
    
    private void append(String value)
    {
        // Each call starts with a newline, so the first entry is preceded by a blank line.
        calls.append("\n");
        calls.append(value);
    }
    
    private String getContextString()
    {
        // Every emitted call names the same script context, "ctx".
        String result = "ctx";
        return result;
    }
    
    @Override
    public void drawColor(int color)
    {
        // The "////" prefix turns this into a comment line in the emitted script.
        append("////drawColor(" + getContextString() + ", " + color);
    }
    
    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint)
    {
        append(paint);
        append("lineTo(" + getContextString() + ", " + startX + ", " + startY + ", " + stopX + ", " + stopY + ");");
    }
    
    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint)
    {
        append(paint);
        if (paint.getStyle() == Paint.Style.STROKE) {
            // Converts corners to width and height, e.g. left 10, right 30 gives width 20.
            append("drawRect(" + getContextString() + ", " + left + ", " + top + ", " + (right - left) + ", " + (bottom - top) + ");");
        } else {
            append("fillRect(" + getContextString() + ", " + left + ", " + top + ", " + (right - left) + ", " + (bottom - top) + ");");
        }
    }
    
    @Override
    public void drawText(String text, float x, float y, Paint paint)
    {
        append(paint);
        append("ctx.font = '" + MFont.fontSize + " Courier New';");
        // Backslashes are doubled first, single quotes become spaces and CR/LF become \r and \n
        // escapes, so the text stays inside one single-quoted literal on one line; "a'b" becomes
        // "a b".
        append(getContextString() + ".fillText('" + text.replace("\\", "\\\\").replace("'", " ").replace("\r", "\\r").replace("\n", "\\n") + "', " + x + ", " + y + ");");
    }
    
    public void startCalls()
    {
        calls = new StringBuffer();
    }
    
    public String stopCalls()
    {
        try {
            InputStream is = MobileDeskActivity.m_ApplicationContext.getResources().getAssets().open("main.html");
        
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
    
            String line = null;
            while((line = reader.readLine()) != null) {
                // Lines are rejoined with CRLF, so the offsets found below refer to this joined
                // text.
                if (sb.length() > 0) sb.append("\r\n");
                sb.append(line);
            }
            
            reader.close();
            
            String begin_draw = "begin_draw()";
            int iStart = sb.indexOf(begin_draw);
            int iStop = sb.indexOf("end_draw()");
            
            StringBuffer result = new StringBuffer();
            
            // If either marker is absent, the result stays empty and an empty string is returned.
            if (iStart != - 1 && iStop != -1) {
            
                result.append(sb.toString().substring(0, iStart + begin_draw.length()));
                result.append("\n" + calls + "\n");
                // The copy starts three characters before end_draw(), the length of "// ", so
                // those characters in front of the marker are kept.
                result.append(sb.toString().substring(iStop - "// ".length(), sb.toString().length()));
            }
            
            return result.toString();
        } catch (IOException e) {
            MGlobal.writeLogAlways(Log.getStackTraceString(e));
        }
        
        return "";
    }
    
    public class MPaint extends Paint
    {
        @Override
        public void setColor(int color)
        {
            MColor mColor = new MColor(color);            
            append("setColor(" + getContextString() + ", new colorObject(" + mColor.getRed() + ", " + mColor.getGreen() + ", " + mColor.getBlue() + "));");
            super.setColor(color);
        }
        
        @Override
        public void setStyle(Paint.Style style)
        {
            // Emitted with the "////" prefix, so it is only a comment line in the script.
            append("////setColor " + style);
            super.setStyle(style);
        }
        
        @Override
        public void setTextSize(float textSize)
        {
            append("////setTextSize " + textSize);
            super.setTextSize(textSize);
        }
        
        @Override
        public Typeface setTypeface(Typeface typeface)
        {
            append("////setTypeface " + typeface);
            return super.setTypeface(typeface);
        }
    }
}
