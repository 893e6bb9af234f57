/*
 * Shows the peripheral's hardware version as dotted hex text in the block's help field. The text
 * is rebuilt only when the value read from the activity's peripheral differs from the one last
 * shown.
 */
package torlelor.viawebstudio.gui.periferico;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.NomeAjudaBloco;

class VersaoHWBloco extends NomeAjudaBloco {

    // Campos
    public static final String ID = "VersaoHWBloco";

    /**
     * This is the last version shown. Because it starts at 0, a reported 0 counts as no change and
     * leaves ajuda1 as it was.
     */
    private int versao;

    // Construtor
    VersaoHWBloco(PerifericoActivity activity) {
        super(activity, 130, activity.getString(R.string.Versao_de_hardware));
        nomeColor = 0xFF888888;
        versao = 0;
        refreshBloco();
    }

    @Override
    public boolean refreshBloco() {
        PerifericoActivity activity = (PerifericoActivity) weakActivity.get();
        if ((activity == null) || (activity.periferico == null)) return false;
        int v = activity.periferico.versaoHW;
        // Returns true only when the value changed, so callers can tell whether the text was
        // rebuilt.
        if (versao != v) {
            versao = v;
            if (versao != 0) {
                StringBuilder s = new StringBuilder();
                // Each of the four low nibbles becomes one hex digit, and the top one is printed
                // only when it is nonzero. For example, 0x1234 gives "12.3.4" and 0x0105 gives
                // "1.0.5".
                int b12 = (versao >> 12) & 15;
                if (b12 != 0) s.append(Character.forDigit(b12, 16));
                ajuda1 = s.append(Character.forDigit((versao >> 8) & 15, 16))
                        .append(".")
                        .append(Character.forDigit((versao >> 4) & 15, 16))
                        .append(".")
                        .append(Character.forDigit(versao & 15, 16))
                        .toString();
            } else ajuda1 = null;
            return true;
        } else return false;
    }

    // implementação do abstract
    @Override protected String getID() {
        return ID;
    }

    @Override public void onClick(View view) {

    }
}
