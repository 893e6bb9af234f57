/*
 * Builds a name-and-help block for one message, taking the name and up to two help texts from the
 * message parts. The block is keyed by its message id.
 */
package torlelor.viawebstudio.gui.mensagem;

import android.view.View;

import torlelor.viawebstudio.config.MensagemData;
import torlelor.viawebstudio.gui.bloco.NomeAjudaBloco;

class MensagemBloco extends NomeAjudaBloco
{
    private int idMensagem;

    MensagemBloco(MensagensActivity activity, MensagemData messageData)
    {
        super(activity, messageData.idMensagem, "");
        String[] msg = messageData.getMessageParts(activity.getApplicationContext(), activity.install);
        if(msg != null)
        {
            nome = msg[0];
            // Null parts leave the parent's defaults, and shorter arrays fill only what they hold;
            // for example, two parts set nome and ajuda1.
            if(msg.length > 1)
                ajuda1 = msg[1];
            if(msg.length > 2)
                ajuda2 = msg[2];
        }
        idMensagem = messageData.idMensagem;
    }

    @Override
    protected String getID()
    {
        return getID(idMensagem);
    }

    public static String getID(int idMensagem)
    {
        // This method is static, so a key can be built from an id alone; for example, id 5 gives
        // MensagemBloco5.
        return "MensagemBloco"+idMensagem;
    }

    public String toString()
    {
        return(nome+ajuda1+ajuda2);
    }

    @Override
    public void onClick(View v) {}
}
