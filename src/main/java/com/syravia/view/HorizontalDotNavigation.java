/*
 * Draws a row of small dot images inside an inflated container, one per step, and gives the dot at
 * the selected index a different drawable. The count is set first with setLenght; setSelected then
 * clears the container and redraws every dot.
 */
package com.syravia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syravia.printing.R;

public class HorizontalDotNavigation extends LinearLayout {
    private int m_iSum = 0;
    private int m_iSelected = 0;
    private Context m_context;
    private LinearLayout m_layContainer;

    public HorizontalDotNavigation(Context context) {
        super(context);
        m_context = context;
        init(context);
    }

    public HorizontalDotNavigation(Context context, AttributeSet attrs){
        super(context, attrs);
        m_context = context;
        init(context);
    }

    private void init(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.lay_navigation, this);

        this.setGravity(Gravity.CENTER_VERTICAL);
        m_layContainer = (LinearLayout)findViewById(R.id.lay_navigation);

    }

    /**
     * Only stores the count; nothing is drawn until setSelected is called.
     */
    public void setLenght(int lenght){
        m_iSum = lenght;
    }

    public void setSelected(int index){
        m_layContainer.removeAllViews();
        m_iSelected = index;
        draw();
    }

    /**
     * Appends without clearing, so a direct call adds duplicate dots; an index outside 0 to count
     * minus 1 highlights none.
     */
    public void draw(){
        for (int i = 0;i<m_iSum;i++){
            ImageView imv = new ImageView(m_context);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, getPixelsFromDp(8));
            imv.setLayoutParams(layoutParams);
            if (i ==m_iSelected){
                imv.setImageDrawable(getResources().getDrawable(R.drawable.shape_step_bg_p));
            }else {
                imv.setImageDrawable(getResources().getDrawable(R.drawable.shape_step_bg));
            }
            m_layContainer.addView(imv);
        }
    }

    /**
     * Scales by densityDpi over 160 with integer division: 8 dp at 480 dpi gives 24 px, and at 213
     * dpi gives 10 px.
     */
    private int getPixelsFromDp(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dpi = displayMetrics.densityDpi;
        return dp * dpi / DisplayMetrics.DENSITY_DEFAULT;
    }
}
