package net.brileria.mobiledesk;

import android.graphics.Canvas;
import android.graphics.Paint;

public class MGraphicCharacter
{
    public static Paint p = new Paint();

    public static void draw(Canvas canvas, char c, int x, int y, int width,
        int height)
    {
        switch(c) {
        case '\u0004':
            drawAVA_ELENCO(canvas, x, y, width, height);
            break;
        case '\u0005':
            drawAVA_FSU(canvas, x, y, width, height);
            break;
        case '\u0006':
            drawAVA_FGIU(canvas, x, y, width, height);
            break;
        case '\u0007':
            draw201(canvas, x, y, width, height);
            break;
        case '\b':
            draw202(canvas, x, y, width, height);
            break;
        case '\t':
            draw203(canvas, x, y, width, height);
            break;
        case '\n':
            draw204(canvas, x, y, width, height);
            break;
        case '\u000b':
            draw205(canvas, x, y, width, height);
            break;
        case '\f':
            draw206(canvas, x, y, width, height);
            break;
        case '\r':
            draw207(canvas, x, y, width, height);
            break;
        case '\u000e':
            draw208(canvas, x, y, width, height);
            break;
        case '\u000f':
            draw209(canvas, x, y, width, height);
            break;
        case '\u0010':
            draw211(canvas, x, y, width, height);
            break;
        case '\u0011':
            draw210(canvas, x, y, width, height);
            break;
        case '\u0018':
            drawLeftTriangle(canvas, x, y, width, height);
            break;
        case '\u0019':
            drawRightTriangle(canvas, x, y, width, height);
            break;
        default:
            break;
        }
    }

    public static void draw201(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x, y + (height - 1) / 2, x + width - 1, y + (height - 1) / 2);
    }

    public static void draw202(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2, y, x + (width - 1) / 2, y + height - 1);
    }

    public static void draw203(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2, y + (height - 1) / 2, x + width - 1, y + (height - 1) / 2);
        drawLine(canvas, x + (width - 1) / 2, y + (height - 1) / 2, x + (width - 1) / 2, y + height - 1);
    }

    public static void draw204(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x, y + (height - 1) / 2, x + (width - 1) / 2, y + (height - 1) / 2);
        drawLine(canvas, x + (width - 1) / 2, y + (height - 1) / 2, x + (width - 1) / 2, y + height - 1);
    }

    public static void draw205(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2, y, x + (width - 1) / 2, y + (height - 1) / 2);
        drawLine(canvas, x + (width - 1) / 2, y + (height - 1) / 2, x + width - 1, y + (height - 1) / 2);
    }

    public static void draw206(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2, y, x + (width - 1) / 2, y + (height - 1) / 2);
        drawLine(canvas, x, y + (height - 1) / 2, x + (width - 1) / 2, y + (height - 1) / 2);
    }

    public static void draw207(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2, y, x + (width - 1) / 2, y + height - 1);
        drawLine(canvas, x, y + (height - 1) / 2, x + width - 1, y + (height - 1) / 2);
    }

    public static void draw208(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x, y + (height - 1) / 2, x + width - 1, y + (height - 1) / 2);
        drawLine(canvas, x + (width - 1) / 2, y, x + (width - 1) / 2, y + (height - 1) / 2);
    }

    public static void draw209(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x, y + (height - 1) / 2, x + width - 1, y + (height - 1) / 2);
        drawLine(canvas, x + (width - 1) / 2, y + (height - 1) / 2, x + (width - 1) / 2, y + height - 1);
    }

    public static void draw210(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2, y, x + (width - 1) / 2, y + height - 1);
        drawLine(canvas, x + (width - 1) / 2, y + (height - 1) / 2, x + width - 1, y + (height - 1) / 2);
    }

    public static void draw211(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2, y, x + (width - 1) / 2, y + height - 1);
        drawLine(canvas, x, y + (height - 1) / 2, x + (width - 1) / 2, y + (height - 1) / 2);
    }

    public static void draw212(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x, y + (height - 1) / 2 - 1, x + width - 1, y + (height - 1) / 2 - 1);
        drawLine(canvas, x, y + (height - 1) / 2 + 1, x + width - 1, y + (height - 1) / 2 + 1);
    }

    public static void draw213(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2 - 1, y, x + (width - 1) / 2 - 1, y + height - 1);
        drawLine(canvas, x + (width - 1) / 2 + 1, y, x + (width - 1) / 2 + 1, y + height - 1);
    }

    public static void draw214(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2 - 1, y + (height - 1) / 2 - 1, x + (width - 1) / 2 - 1, y + height - 1);
        drawLine(canvas, x + (width - 1) / 2 + 1, y + (height - 1) / 2 + 1, x + (width - 1) / 2 + 1, y + height - 1);
        drawLine(canvas, x + (width - 1) / 2 - 1, y + (height - 1) / 2 - 1, x + width - 1, y + (height - 1) / 2 - 1);
        drawLine(canvas, x + (width - 1) / 2 + 1, y + (height - 1) / 2 + 1, x + width - 1, y + (height - 1) / 2 + 1);
    }

    public static void draw215(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2 - 1, y + (height - 1) / 2 + 1, x + (width - 1) / 2 - 1, y + height - 1);
        drawLine(canvas, x + (width - 1) / 2 + 1, y + (height - 1) / 2 - 1, x + (width - 1) / 2 + 1, y + height - 1);
        drawLine(canvas, x, y + (height - 1) / 2 - 1, x + (width - 1) / 2 + 1, y + (height - 1) / 2 - 1);
        drawLine(canvas, x, y + (height - 1) / 2 + 1, x + (width - 1) / 2 - 1, y + (height - 1) / 2 + 1);
    }

    public static void draw216(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2 - 1, y, x + (width - 1) / 2 - 1, y + (height - 1) / 2 + 1);
        drawLine(canvas, x + (width - 1) / 2 + 1, y, x + (width - 1) / 2 + 1, y + (height - 1) / 2 - 1);
        drawLine(canvas, x + (width - 1) / 2 + 1, y + (height - 1) / 2 - 1, x + width - 1, y + (height - 1) / 2 - 1);
        drawLine(canvas, x + (width - 1) / 2 - 1, y + (height - 1) / 2 + 1, x + width - 1, y + (height - 1) / 2 + 1);
    }

    public static void draw217(Canvas canvas, int x, int y, int width, int height)
    {
        drawLine(canvas, x + (width - 1) / 2 - 1, y, x + (width - 1) / 2 - 1, y + (height - 1) / 2 - 1);
        drawLine(canvas, x + (width - 1) / 2 + 1, y, x + (width - 1) / 2 + 1, y + (height - 1) / 2 + 1);
        drawLine(canvas, x, y + (height - 1) / 2 - 1, x + (width - 1) / 2 - 1, y + (height - 1) / 2 - 1);
        drawLine(canvas, x, y + (height - 1) / 2 + 1, x + (width - 1) / 2 + 1, y + (height - 1) / 2 + 1);
    }

    private static void drawAVA_ELENCO(Canvas canvas, int x, int y, int width, int height)
    {
        int heightprop = height / 4;
        int delta = height - 4 * heightprop;
        int heightprop2 = 2 * heightprop / 5;
        int heightprop3 = heightprop2 / 2;
        if (heightprop3 == 0) heightprop3 = 1;
        int s2 = heightprop + (delta / 2 + y);
        // three horizontal bars, each heightprop2 lines thick
        for(int i = 0; i < 3; i++) {
            s2 += heightprop3;
            for(int j = 0; j < heightprop2; j++) {
                drawLine(canvas, x + width / 4, s2 + j, x + width - width / 4, s2 + j);
            }
            s2 += heightprop2;
        }
    }    
    
    private static void drawAVA_FGIU(Canvas canvas, int x, int y, int width,
            int height)
    {
        int s = Math.min(width / 2, height / 2);
        int x2 = x + width / 2;
        int y2 = y + height / 2 + s / 2;
        for(int i = 0; i < s; i++) {
            drawLine(canvas, x2 - i, y2 - i, x2 + i, y2 - i);
        }
    }

    private static void drawAVA_FSU(Canvas canvas, int x, int y, int width,
        int height)
    {
        int s = Math.min(width / 2, height / 2);
        int x2 = x + width / 2;
        int y2 = y + height / 2 - s / 2;
        for(int i = 0; i < s; i++) {
            drawLine(canvas, x2 - i, y2 + i, x2 + i, y2 + i);
        }
    }

    public static void drawDownTriangle(Canvas canvas, int x, int y,
        int width, int height)
    {
        int s = Math.min(width / 2, height / 2);
        int x2 = x + (width - 1) / 2;
        int y2 = y + height - s / 2;
        for(int i = 0; i < s; i++) {
            drawLine(canvas, x2 - i, y2 - i, x2 + i, y2 - i, false);
        }
    }

    public static void drawLeftTriangle(Canvas canvas, int x, int y, int width, int height)
    {
        int s = Math.min(width / 2, height / 2);
        int x2 = x + s / 2;
        int y2 = y + (height - 1) / 2;
        for(int i = 0; i < s; i++) {
            drawLine(canvas, x2 + i, y2 - i, x2 + i, y2 + i, false);
        }
    }

    public static void drawLine(Canvas canvas, int x, int y, int x2, int y2)
    {
        drawLine(canvas, x, y, x2, y2, true);
    }

    public static void drawLine(Canvas canvas, int x, int y, int x2, int y2,
        boolean substituteLastPixel)
    {
        if(substituteLastPixel) {
            canvas.drawLine(x, y, (x2 != x || y2 == y) ? x2 + 1.0F : x2, y2 != y ? y2 + 1.0F : y2, p);
        } else {
            canvas.drawLine(x, y, x2, y2, p);
        }
    }

    public static void drawRightTriangle(Canvas canvas, int x, int y, int width, int height)
    {
        int s = Math.min(width / 2, height / 2);
        int x2 = x + width - s / 2;
        int y2 = y + (height - 1) / 2;
        for(int i = 0; i < s; i++) {
            drawLine(canvas, x2 - i, y2 - i, x2 - i, y2 + i, false);
        }
    }

    public static void drawUpTriangle(Canvas canvas, int x, int y, int width, int height)
    {
        int s = Math.min(width / 2, height / 2);
        int x2 = x + (width - 1) / 2;
        int y2 = y + s / 2;
        for(int i = 0; i < s; i++) {
            drawLine(canvas, x2 - i, y2 + i, x2 + i, y2 + i, false);
        }
    }
}
