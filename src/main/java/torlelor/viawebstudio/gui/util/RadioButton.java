/*
 * A toolbar button whose checked state is shown by the background of an enclosing
 * ConstraintLayout: checked makes it transparent, and unchecked restores the colour the box had in
 * the layout. Each click flips the state. The four-id setIdRes must run to find the box; until
 * then setCheck only records the state.
 */
package torlelor.viawebstudio.gui.util;

import android.graphics.drawable.ColorDrawable;

import androidx.constraintlayout.widget.ConstraintLayout;

import torlelor.viawebstudio.gui.BaseActivity;

public abstract class RadioButton extends ToolbarButton {

    private boolean isChecked;
    int colorDefault;
    private ConstraintLayout buttonbox;

    protected RadioButton( BaseActivity activity ) {
        super(activity);
    }

    public void setCheck(boolean check) {
        this.isChecked = check;
        if ( buttonbox == null ) return;
        if ( isChecked ) buttonbox.setBackgroundColor( 0x00000000 );
        else             buttonbox.setBackgroundColor( colorDefault );
    }

    public boolean Checked() {
        return isChecked;
    }

    @Override
    protected void onClick() {
        setCheck( !isChecked );
    }

    protected void setIdRes( int botaoId, int spinId, int aguardeId, int buttonboxId ) {
        super.setIdRes( botaoId, spinId, aguardeId );
        BaseActivity activity = weakActivity.get();
        if ( activity == null ) return;
        buttonbox = activity.findViewById( buttonboxId );
        if ( buttonbox != null ) {
            // The cast requires the box's layout background to be a plain colour; the box is then
            // made transparent, and setCheck below reapplies the current state.
            colorDefault = ( (ColorDrawable) buttonbox.getBackground() ).getColor();
            buttonbox.setBackgroundColor( 0x00000000 );
        }
        setCheck(isChecked);
    }
}
