/*
 * Shows a menu entry's downloaded web page for the peripheral at endereco and lets the user read
 * or program its functions through two toolbar buttons. verificarAlarmeConfig checks that the menu
 * exists and admits the peripheral's version, sets the title, gives the version to WebviewJS and,
 * while recarregado is false, starts a cache sync for this menu. The sync callbacks set
 * recarregado. refreshBlocos loads the local page file only when recarregado is true and no URL is
 * loaded yet. Read and program runs end in onCommandControlSuccess, which sends the stored
 * functions to the page, and onCommandControlFinish, which stops both spinners.
 */
package torlelor.viawebstudio.gui.menuprog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import java.io.FileInputStream;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.CacheProg;
import torlelor.viawebstudio.config.CacheProgSync;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.MenuProgData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.gui.BaseProgActivity;
import torlelor.viawebstudio.util.JsonArray;
import torlelor.viawebstudio.util.JsonObject;
import torlelor.viawebstudio.viaweb.FuncaoProg;
import torlelor.viawebstudio.viaweb.PerifericoData;

public class WebviewActivity extends BaseProgActivity
{
   private int idMenu;
   byte endereco;

   private boolean recarregado;

   private ProgressBar spinRefresh;
   WebviewJS webviewJS;
   LerProgButton lerProgButton;
   ProgramarButton programarButton;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      Intent intent = super.getIntent();
      this.endereco = (intent != null ? intent.getByteExtra("WebviewActivity.Endereco", (byte) 0) : (byte) 0);
      this.idMenu = (intent != null ? intent.getIntExtra("WebviewActivity.IdMenu", 0) : 0);
      // Restoring recarregado from saved state means a recreated screen does not ask for the sync
      // again in verificarAlarmeConfig.
      this.recarregado = (savedInstanceState != null &&
         savedInstanceState.getBoolean("WebviewActivity.Recarregado", false));

      this.webviewJS = new WebviewJS(this);
      this.webviewJS.restoreInstanceState(savedInstanceState);

      this.lerProgButton = new LerProgButton(this);
      this.programarButton = new ProgramarButton(this);

      super.onCreate(savedInstanceState);
      if (super.cancelarActivity)
      {
         return;
      }

      this.spinRefresh = super.findViewById(R.id.spinIndicatorRefresh);
      // A page restored from saved state is already loaded, so the refresh spinner is hidden at
      // once.
      if (this.webviewJS.hasUrl())
      {
         this.spinRefresh.setVisibility(View.GONE);
      }

      // View ids are bound only after the cancel check, so a cancelled screen binds none.
      this.webviewJS.loadIdRes();
      this.lerProgButton.loadIdRes();
      this.programarButton.loadIdRes();

      this.log.write("Tela de Webview %d endereco %03d install %s carregada!",
         this.idMenu, this.endereco, super.userInstall);
   }

   @Override
   protected boolean verificarAlarmeConfig(Config config)
   {
      boolean sucesso = super.verificarAlarmeConfig(config);

      if (sucesso && config != null)
      {
         PerifericoData periferico = (this.install.perifericos != null ?
            this.install.perifericos.get(this.endereco) : null);

         if (periferico != null)
         {
            CacheProg cacheProg = this.memoryStorage.getCacheProg(this.log, super.getBaseContext());
            boolean titleOk = false;

            if (this.idMenu != 0)
            {
               MenuProgData menuProg = cacheProg.menusProg.get(this.idMenu);
               // The same inclusive version bounds as on the menu screen apply. Here an
               // out-of-range version closes the screen instead of hiding an entry.
               boolean versaoOk = (menuProg != null &&
                  (menuProg.versaoMin == null || menuProg.versaoMin <= periferico.versao) &&
                  (menuProg.versaoMax == null || menuProg.versaoMax >= periferico.versao));

               if (menuProg != null && versaoOk)
               {
                  super.setTitle(menuProg.nome);
                  titleOk = true;

                  this.webviewJS.versaoEqto = periferico.versao;

                  if (this.recarregado == false)
                  {
                     // When the page file can't be opened, its recorded page version is cleared
                     // before the sync is requested.
                     if (!this.arquivoWebviewExiste(menuProg) && menuProg.webview != null)
                     {
                        menuProg.webview.versaoWebview = null;
                     }

                     CacheProgSync cacheProgSync = super.getCacheProgSync();
                     cacheProgSync.sincronizarMenuProg(null, this.idMenu, cacheProg, this, this);
                  }
               }
            }

            if (!titleOk)
            {
               this.log.write("ERRO: tela aberta, mas menu nao existe no cache ou versao incompativel! Fechando tudo");
               super.finish();
               super.cancelarActivity = true;
               sucesso = false;
            }
         }
         else
         {
            this.log.write("ERRO: tela aberta, mas periferico nao existe na lista! Fechando tudo");
            super.finish();
            super.cancelarActivity = true;
            sucesso = false;
         }
      }

      return sucesso;
   }

   private boolean arquivoWebviewExiste(MenuProgData menuProg)
   {
      String caminhoArquivo = (menuProg != null ? menuProg.getCompleteWebviewPath(super.getBaseContext()) : null);
      if (caminhoArquivo != null)
      {
         try
         {
            (new FileInputStream(caminhoArquivo)).close();
            return true;
         }
         catch (Exception exc)
         {
            return false;
         }
      }

      return false;
   }

   @Override
   protected void refreshBlocos(Config config)
   {
      // Nothing loads before a sync callback sets recarregado, or once the page script already has
      // a URL.
      if (this.recarregado == false || this.webviewJS.hasUrl())
      {
         return;
      }
      if (this.spinRefresh != null)
      {
         this.spinRefresh.setVisibility(View.GONE);
      }

      CacheProg cacheProg = this.memoryStorage.getCacheProg(this.log, super.getBaseContext());
      MenuProgData menuProg = cacheProg.menusProg.get(this.idMenu);

      // The page is opened from a file URL built from the menu's local webview path, with the
      // menu's paramJS passed along.
      this.webviewJS.navigateTo("file://" + menuProg.getCompleteWebviewPath(super.getBaseContext()), menuProg.paramJS);

      float density = super.getResources().getDisplayMetrics().density;
      this.log.write("Webview %s carregada, density %.2f!", (menuProg.webview != null ? menuProg.webview.arquivo : ""), density);
   }

   @Override
   public void onCommandControlAguarde(String comando, String texto, int restantes)
   {
      String aguarde = texto;
      // The remaining count is shown only above 1. For example, "Lendo" with 40 becomes "Lendo
      // 40", while 0 or 1 show the text alone.
      if (restantes > 1)
      {
         aguarde = texto + " " + restantes;
      }

      this.lerProgButton.setAguarde(aguarde);
      this.programarButton.setAguarde(aguarde);

      super.onCommandControlAguarde(comando, texto, restantes);
   }

   @Override
   public void onCommandControlSuccess()
   {
      // These early returns skip the base success handler.
      if (this.install == null || this.install.perifericos == null)
      {
         return;
      }

      final PerifericoData periferico = this.install.perifericos.get(this.endereco);
      if (periferico == null)
      {
         return;
      }

      final int total = (periferico.funcoes != null ? periferico.funcoes.size() : 0);
      // An empty function list sends nothing to the page and skips the base handler.
      if (total == 0)
      {
         this.log.write("ERRO: nenhuma funcao lida e armazenada na instalacao! Cancela leitura");
         return;
      }

      JsonArray listaFuncoes = new JsonArray();
      for (int index = 0; index < total; index++)
      {
         FuncaoProg funcao = periferico.funcoes.valueAt(index);
         JsonObject joFuncao = funcao.gerarJSON();
         // Functions whose gerarJSON returns null are left out of the list sent to the page.
         if (joFuncao != null)
         {
            listaFuncoes.put(joFuncao);
         }
      }

      this.webviewJS.carregarProgramacao(listaFuncoes);

      super.onCommandControlSuccess();
   }

   @Override
   public void onCommandControlFinish()
   {
      // Both spinners stop at the end of any run, which enables both buttons again.
      this.lerProgButton.mostrarSpinGirando(false);
      this.programarButton.mostrarSpinGirando(false);

      Config config = this.memoryStorage.getConfig();
      // A null config skips the check. Otherwise the base is not called when the check closed the
      // screen.
      boolean sucesso = (config == null || this.verificarAlarmeConfig(config));
      if (sucesso == false)
      {
         return;
      }

      super.onCommandControlFinish();
   }

   @Override
   public void onCacheProgSyncError(AppException appExc, boolean erroRepetido)
   {
      // Set so that refreshBlocos may still load a page file left from an earlier download.
      this.recarregado = true;

      CacheProg cacheProg = this.memoryStorage.getCacheProg(this.log, super.getBaseContext());
      MenuProgData menuProg = cacheProg.menusProg.get(this.idMenu);
      // The incoming flag is replaced by whether the local page file can be read: a readable page
      // shows no alert.
      erroRepetido = this.arquivoWebviewExiste(menuProg);

      super.onCacheProgSyncError(appExc, erroRepetido);
   }

   @Override
   public void onCacheProgSyncSuccess(boolean baixandoWebviews)
   {
      // Set before the check, so verificarAlarmeConfig does not start another sync.
      this.recarregado = true;

      Config config = this.memoryStorage.getConfig();
      boolean sucesso = (config == null || this.verificarAlarmeConfig(config));
      if (sucesso == false)
      {
         return;
      }

      // With changes, the webview must be reloaded once the download reaches 100%
      this.recarregado = !baixandoWebviews;
      super.onCacheProgSyncSuccess(baixandoWebviews);
   }

   @Override
   public void onCacheProgSyncPercent(int percentual)
   {
      // Only 100 allows the page to load. For example, at 40 recarregado is false and
      // refreshBlocos returns; at 100 it loads the file.
      this.recarregado = (percentual == 100);

      super.onCacheProgSyncPercent(percentual);

      Config config = this.memoryStorage.getConfig();
      if (config != null)
      {
         // refreshBlocos runs on each progress update, but it loads the page only once the value
         // reaches 100.
         this.refreshBlocos(config);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      if (this.webviewJS != null)
      {
         this.webviewJS.saveInstanceState(outState);
      }
      // Saved so onCreate can restore it and not start another sync after the screen is recreated.
      outState.putBoolean("WebviewActivity.Recarregado", this.recarregado);

      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      if (this.webviewJS != null)
      {
         this.webviewJS.restoreInstanceState(savedInstanceState);
      }
   }

   @Override
   protected int getLayoutId()
   {
      return R.layout.webview_activity;
   }
}
