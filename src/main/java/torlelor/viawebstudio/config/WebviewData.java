/*
 * Tracks one webview file: its name, the installed version and a pending newer version to
 * download, all kept through JSON. reloadJSON stages a server version only when it is newer,
 * finalizarDownload promotes it, and getCompleteWebviewPath resolves the file inside the app cache
 * directory.
 */
package torlelor.viawebstudio.config;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import torlelor.viawebstudio.util.JsonObject;

public class WebviewData
{
    int idWebview;
    public String  arquivo;
    public Integer versaoWebview;

    Integer novaVersaoWebview;

    boolean baixando;

    WebviewData(int webviewID)
    {
        idWebview = webviewID;
        baixando  = false;
    }

    void loadJSON(JsonObject jObj)
    {
        arquivo = jObj.getString("arquivo");
        versaoWebview  = jObj.getInteger("versaoWebview");
        novaVersaoWebview = jObj.getInteger("novaVersaoWebview");
    }

    /**
     * Example: with 3 installed, server version 3 leaves nothing pending and version 4 stages 4;
     * with no installed version any server version is staged.
     */
    void reloadJSON(JsonObject jObj)
    {
        arquivo = jObj.getString("arquivo");
        novaVersaoWebview = jObj.getInteger("versaoWebview");

        // Nao baixar se a versao atual for maior ou igual
        if (versaoWebview != null && novaVersaoWebview != null && novaVersaoWebview <= versaoWebview)
        {
            novaVersaoWebview = null;
        }
    }

    JsonObject gerarJSON()
    {
        JsonObject jObj = new JsonObject();
        jObj.put("idWebview", idWebview);
        jObj.put("arquivo", arquivo);
        jObj.put("versaoWebview" , versaoWebview);
        jObj.put("novaVersaoWebview" , novaVersaoWebview);
        return jObj;
    }

    void finalizarDownload()
    {
        baixando = false;
        // The pending version becomes installed even when it is null.
        versaoWebview = novaVersaoWebview;
        novaVersaoWebview = null;
    }

    /**
     * Returns null for no file name, or for a name whose canonical path leaves the cache directory
     * such as ../name; otherwise it returns the path as built, not the canonical one.
     */
    String getCompleteWebviewPath(final Context context)
    {
        if (arquivo == null) return null;

        final File cacheDir = context.getCacheDir();
        final String caminho = cacheDir.getAbsolutePath() + File.separator + arquivo;
        try
        {
            final String base = cacheDir.getCanonicalPath();
            final String destino = new File(caminho).getCanonicalPath();
            if (!destino.startsWith(base + File.separator)) return null;
        }
        catch (IOException e)
        {
            return null;
        }

        return caminho;
    }
}
