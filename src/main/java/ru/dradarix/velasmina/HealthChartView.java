/*
 * Draws a line chart of a float series, with three horizontal guide lines and either a placeholder
 * text when there is no data or a thick stroked line scaled between the series' own minimum and
 * maximum. setValues replaces the data and invalidates, so onDraw runs again on the next frame.
 * The single Paint and Path are reused on every draw, so onDraw sets the stroke width, colour and
 * style it needs before each use.
 */
package ru.dradarix.velasmina;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class HealthChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<Float> values = new ArrayList<>();
    private boolean dark;

    public HealthChartView(Context context) { this(context,false); }
    /**
     * Software layer is needed because setShadowLayer on a path is drawn only without hardware
     * acceleration.
     */
    public HealthChartView(Context context, boolean dark){ super(context); this.dark=dark; setMinimumHeight(Ui.dp(context,150)); setLayerType(View.LAYER_TYPE_SOFTWARE,null); }
    public HealthChartView(Context context, AttributeSet attributeSet) { this(context,false); }
    /**
     * Copies the elements, so later changes to the caller's list do not show until setValues is
     * called again.
     */
    public void setValues(List<Float> list){ values.clear(); values.addAll(list); invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stroke width is reset here because the previous draw left it at the thicker line width.
        int w=getWidth(), h=getHeight(); paint.setStrokeWidth(Ui.dp(getContext(),1)); paint.setColor(dark?0xFF493B44:0xFFEADDE2);
        // Guide lines sit at a quarter, half and three quarters of the height, e.g. h=200 gives
        // y=50, 100 and 150.
        for(int i=1;i<4;i++){ float y=h*i/4f; canvas.drawLine(0,y,w,y,paint); }
        if(values.isEmpty()){ paint.setColor(dark?0xFFB8AAB1:0xFF8D7E85); paint.setTextSize(Ui.dp(getContext(),13)); canvas.drawText("График появится после нескольких записей",Ui.dp(getContext(),8),h/2f,paint); return; }
        // A range under 1 is widened to min+1, which avoids dividing by zero; a flat series of 5s
        // gets max 6 and is drawn along the lower inset.
        float min=values.get(0), max=values.get(0); for(float v:values){min=Math.min(min,v); max=Math.max(max,v);} if(max-min<1)max=min+1;
        // One value is centred; otherwise points spread evenly between insets of Ui.dp 8 at each
        // side. The y formula is inverted so larger values sit higher, with Ui.dp 12 kept clear at
        // top and bottom.
        path.reset(); for(int i=0;i<values.size();i++){ float x=values.size()==1?w/2f:Ui.dp(getContext(),8)+(w-Ui.dp(getContext(),16))*i/(values.size()-1f); float y=Ui.dp(getContext(),12)+(h-Ui.dp(getContext(),24))*(1f-(values.get(i)-min)/(max-min)); if(i==0) path.moveTo(x,y); else path.lineTo(x,y); }
        // The shadow is cleared and the style returned to FILL after drawing, because the shared
        // Paint carries both into the next draw's placeholder text.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Ui.dp(getContext(),3)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(Ui.ROSE); paint.setShadowLayer(Ui.dp(getContext(),4),0,Ui.dp(getContext(),2),0x5583596F); canvas.drawPath(path,paint); paint.clearShadowLayer(); paint.setStyle(Paint.Style.FILL);
    }
}
