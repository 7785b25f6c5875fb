/*
 * Draws one of several stroked line icons, chosen by a name fixed at construction, inside a
 * centred square sized from the view. The constructor sets up a round-capped stroke Paint, setTint
 * changes only its colour and redraws, and onDraw picks the shapes through a switch on the name.
 * The icon name must be non-null, since a Java switch on a null String throws. Unknown names draw
 * two concentric circles.
 */
package ru.dradarix.velasmina;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class PremiumIconView extends View {
    private final String icon;
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path=new Path();

    /**
     * The stroke width is set once here and never changes; only the colour can be changed later
     * through setTint.
     */
    public PremiumIconView(Context context, String icon, int color){
        super(context); this.icon=icon;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(context,1.7f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(color);
    }

    public void setTint(int color){ paint.setColor(color); invalidate(); }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        float w=getWidth(), h=getHeight();
        // The square's side s is 68% of the shorter view side, so the icon stays square in any
        // aspect ratio; a 100x60 view gives s=40.8 centred at (50,30).
        float cx=w/2f, cy=h/2f, s=Math.min(w,h)*0.68f;
        float left=cx-s/2f, top=cy-s/2f, right=cx+s/2f, bottom=cy+s/2f;
        // The shared path is emptied first so shapes from an earlier draw are not drawn again;
        // cases that draw only circles, arcs or rects leave it unused.
        path.reset();
        switch(icon){
            case "pregnancy":
                canvas.drawCircle(cx+s*0.06f,top+s*0.18f,s*0.12f,paint);
                path.moveTo(cx+s*0.01f,top+s*0.30f);
                // Three chained cubic curves make a single open stroke that starts below the small
                // circle and curls back inward near the centre.
                path.cubicTo(left+s*0.12f,cy,left+s*0.22f,bottom-s*0.05f,cx,bottom);
                path.cubicTo(right-s*0.02f,bottom,right-s*0.02f,cy+s*0.04f,cx+s*0.04f,cy+s*0.02f);
                path.cubicTo(cx-s*0.08f,cy-s*0.04f,cx-s*0.08f,cy+s*0.13f,cx+s*0.06f,cy+s*0.16f);
                canvas.drawPath(path,paint); break;
            case "family":
                canvas.drawCircle(cx-s*0.18f,top+s*0.22f,s*0.11f,paint);
                canvas.drawCircle(cx+s*0.20f,top+s*0.26f,s*0.09f,paint);
                // A 160° sweep starting at 190° traces the upper part of each oval, since Canvas
                // angles run clockwise from the positive x axis.
                canvas.drawArc(new RectF(left,cy-s*0.02f,cx+s*0.06f,bottom),190,160,false,paint);
                canvas.drawArc(new RectF(cx-s*0.02f,cy+s*0.02f,right,bottom),190,160,false,paint); break;
            case "profile":
                canvas.drawCircle(cx,top+s*0.22f,s*0.18f,paint);
                canvas.drawArc(new RectF(left+s*0.12f,cy,right-s*0.12f,bottom+s*0.12f),198,144,false,paint); break;
            case "health":
                // Three lobes are added to one path, each leaving from and returning to (cx,
                // bottom); a moveTo before each keeps them as separate contours.
                path.moveTo(cx,bottom);
                path.cubicTo(cx-s*0.05f,cy+s*0.08f,left,cy+s*0.12f,left+s*0.08f,top+s*0.33f);
                path.cubicTo(left+s*0.35f,top+s*0.34f,cx-s*0.04f,cy+s*0.02f,cx,bottom);
                path.moveTo(cx,bottom);
                path.cubicTo(cx+s*0.05f,cy+s*0.08f,right,cy+s*0.12f,right-s*0.08f,top+s*0.33f);
                path.cubicTo(right-s*0.35f,top+s*0.34f,cx+s*0.04f,cy+s*0.02f,cx,bottom);
                path.moveTo(cx,bottom); path.cubicTo(cx-s*0.22f,cy,cx-s*0.17f,top,cx,top+s*0.18f);
                path.cubicTo(cx+s*0.17f,top,cx+s*0.22f,cy,cx,bottom);
                canvas.drawPath(path,paint); break;
            case "home":
                // Three separate contours: two slanted lines meeting at the top centre, an open
                // three-sided outline inset by 0.14s, and a smaller central opening.
                path.moveTo(left,cy); path.lineTo(cx,top); path.lineTo(right,cy);
                path.moveTo(left+s*0.14f,cy-s*0.03f); path.lineTo(left+s*0.14f,bottom); path.lineTo(right-s*0.14f,bottom); path.lineTo(right-s*0.14f,cy-s*0.03f);
                path.moveTo(cx-s*0.10f,bottom); path.lineTo(cx-s*0.10f,cy+s*0.16f); path.lineTo(cx+s*0.10f,cy+s*0.16f); path.lineTo(cx+s*0.10f,bottom);
                canvas.drawPath(path,paint); break;
            case "drop":
                // Two cubics run from the top point to the bottom and back up, giving a closed
                // outline with a point at the top.
                path.moveTo(cx,top); path.cubicTo(cx,top,left+s*0.14f,cy,right-s*0.50f,bottom); path.cubicTo(right-s*0.05f,bottom,right,cy,cx,top); canvas.drawPath(path,paint); break;
            case "camera":
                path.moveTo(left,top+s*0.30f); path.lineTo(left+s*0.22f,top+s*0.30f); path.lineTo(left+s*0.31f,top+s*0.17f);
                path.lineTo(right-s*0.31f,top+s*0.17f); path.lineTo(right-s*0.22f,top+s*0.30f); path.lineTo(right,top+s*0.30f);
                // The bottom corners are rounded with quadratic curves, and close() joins back to
                // the starting point on the left edge.
                path.lineTo(right,bottom-s*0.08f); path.quadTo(right,bottom,left+s*0.08f,bottom); path.quadTo(left,bottom,left,bottom-s*0.08f); path.close();
                canvas.drawPath(path,paint); canvas.drawCircle(cx,cy+s*0.08f,s*0.20f,paint); break;
            case "book":
                // Each half is a separate contour from the bottom centre out to one side and back,
                // mirrored around cx.
                path.moveTo(cx,bottom); path.cubicTo(cx-s*0.10f,cy,left,top+s*0.13f,left,top+s*0.13f);
                path.lineTo(left,bottom-s*0.10f); path.cubicTo(left+s*0.20f,bottom-s*0.13f,cx-s*0.08f,bottom-s*0.02f,cx,bottom);
                path.moveTo(cx,bottom); path.cubicTo(cx+s*0.10f,cy,right,top+s*0.13f,right,top+s*0.13f);
                path.lineTo(right,bottom-s*0.10f); path.cubicTo(right-s*0.20f,bottom-s*0.13f,cx+s*0.08f,bottom-s*0.02f,cx,bottom);
                canvas.drawPath(path,paint); break;
            case "world":
            // Both names fall through to the same drawing.
            case "leaf":
                path.moveTo(left+s*0.10f,bottom-s*0.05f); path.cubicTo(left+s*0.16f,top+s*0.25f,right-s*0.07f,top+s*0.05f,right-s*0.10f,top+s*0.13f);
                // The final moveTo and lineTo add a separate straight stroke through the curved
                // outline.
                path.cubicTo(right-s*0.18f,bottom-s*0.07f,left+s*0.38f,bottom-s*0.04f,left+s*0.10f,bottom-s*0.05f); path.moveTo(left+s*0.10f,bottom-s*0.05f); path.lineTo(right-s*0.20f,top+s*0.22f); canvas.drawPath(path,paint); break;
            case "moon":
                // Two cubics bulge in different amounts between the same two points, leaving a
                // crescent-shaped gap between them.
                path.moveTo(right-s*0.18f,top+s*0.10f); path.cubicTo(left+s*0.22f,top+s*0.18f,left+s*0.18f,bottom-s*0.10f,right-s*0.08f,bottom-s*0.14f); path.cubicTo(cx+s*0.02f,bottom-s*0.28f,cx+s*0.02f,top+s*0.30f,right-s*0.18f,top+s*0.10f); canvas.drawPath(path,paint); break;
            case "wallet":
                // The second rect extends 0.04s past the right edge of the first, so it sticks out
                // of the main outline.
                canvas.drawRoundRect(new RectF(left,top+s*0.18f,right,bottom-s*0.08f),s*0.10f,s*0.10f,paint); canvas.drawRoundRect(new RectF(cx+s*0.04f,cy-s*0.08f,right+s*0.04f,cy+s*0.16f),s*0.06f,s*0.06f,paint); canvas.drawCircle(right-s*0.10f,cy+s*0.04f,s*0.025f,paint); break;
            case "target":
                // The line runs from the centre to the top-right corner of the icon square, not of
                // the view.
                canvas.drawCircle(cx,cy,s*0.38f,paint); canvas.drawCircle(cx,cy,s*0.18f,paint); canvas.drawLine(cx,cy,right,top,paint); break;
            case "sparkle":
                path.moveTo(cx,top); path.lineTo(cx+s*0.09f,cy-s*0.09f); path.lineTo(right,cy); path.lineTo(cx+s*0.09f,cy+s*0.09f);
                // Inner vertices sit 0.09s from the centre on the diagonals, producing four narrow
                // points reaching the square's edges.
                path.lineTo(cx,bottom); path.lineTo(cx-s*0.09f,cy+s*0.09f); path.lineTo(left,cy); path.lineTo(cx-s*0.09f,cy-s*0.09f); path.close(); canvas.drawPath(path,paint); break;
            case "calendar":
                canvas.drawRoundRect(new RectF(left,top+s*0.13f,right,bottom),s*0.12f,s*0.12f,paint);
                canvas.drawLine(left,top+s*0.36f,right,top+s*0.36f,paint);
                canvas.drawLine(left+s*0.24f,top,left+s*0.24f,top+s*0.25f,paint); canvas.drawLine(right-s*0.24f,top,right-s*0.24f,top+s*0.25f,paint);
                // Six dots in two rows: x at 0.25, 0.50 and 0.75 of s from the left, y at 0.55 and
                // 0.77 of s from the top.
                for(int y=0;y<2;y++) for(int x=0;x<3;x++) canvas.drawCircle(left+s*(0.25f+x*0.25f),top+s*(0.55f+y*0.22f),s*0.035f,paint); break;
            default:
                canvas.drawCircle(cx,cy,s*0.34f,paint); canvas.drawCircle(cx,cy,s*0.05f,paint); break;
        }
    }
}
