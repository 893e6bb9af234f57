/*
 * A toolbar button that flips between checked and unchecked on each click and shows one of two
 * drawable resources above its text to match the state. Until the button view exists, setCheck
 * only stores the state; the icon is drawn on the first setCheck after the view is set.
 */
package torlelor.viawebstudio.gui.util;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import torlelor.viawebstudio.gui.BaseActivity;

public abstract class PushPullButton extends ToolbarButton {

    private boolean isChecked;
    protected int iconePressed;
    protected int iconeReleased;

    protected PushPullButton( BaseActivity activity, boolean isChecked, int iconePressed, int iconeReleased ) {
        super(activity);
        this.isChecked = isChecked;
        this.iconePressed = iconePressed;
        this.iconeReleased = iconeReleased;
    }

    public void setCheck(boolean check) {
        this.isChecked = check;
        if ( botao == null ) return;
        Drawable drawable = ContextCompat.getDrawable( botao.getContext(),
                isChecked ? iconePressed : iconeReleased
        );
        if ( drawable == null ) return;
        // setCompoundDrawables needs explicit bounds, here the drawable's own size; the drawable
        // goes in the top slot, above the text.
        drawable.setBounds( 0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() );
        botao.setCompoundDrawables(null, drawable, null, null );
    }

    public boolean Checked() {
        return isChecked;
    }

    @Override
    protected void onClick() {
        setCheck( !isChecked );
    }
}
