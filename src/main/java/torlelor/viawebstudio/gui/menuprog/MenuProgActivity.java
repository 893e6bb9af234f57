/*
 * Lists, for the peripheral at endereco, the submenus either of a commercial equipment's root menu
 * (idEqto) or of a parent menu (idMenuPai). verificarAlarmeConfig finds the peripheral and the
 * title and closes the screen when either is missing. refreshBlocos then revises the blocks: one
 * MenuBloco for each submenu whose version range admits the peripheral's version, plus a
 * RefreshBloco while recarregado is false. Adding that block starts a cache sync for this menu.
 * Either sync callback sets recarregado, so the next revision removes the refresh block.
 */
package torlelor.viawebstudio.gui.menuprog;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.CacheProg;
import torlelor.viawebstudio.config.CacheProgSync;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.EqtoComercialData;
import torlelor.viawebstudio.config.MenuProgData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.gui.BaseProgActivity;
import torlelor.viawebstudio.gui.bloco.RefreshBloco;
import torlelor.viawebstudio.viaweb.PerifericoData;

public class MenuProgActivity extends BaseProgActivity
{
   private int idEqto;
   private int idMenuPai;
   private PerifericoData periferico;

   byte endereco;

   private boolean recarregado;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      Intent intent = super.getIntent();
      // Missing extras default to 0, which means no equipment or no parent menu.
      this.endereco = (intent != null ? intent.getByteExtra("MenuProgActivity.Endereco", (byte) 0) : (byte) 0);
      this.idEqto = (intent != null ? intent.getIntExtra("MenuProgActivity.IdEqto", 0) : 0);
      this.idMenuPai = (intent != null ? intent.getIntExtra("MenuProgActivity.IdMenu", 0) : 0);
      this.recarregado = false;

      super.onCreate(savedInstanceState);
      if (super.cancelarActivity)
      {
         return;
      }

      this.log.write("Tela de MenuProg %d endereco %03d install %s carregada!",
         (this.idEqto == 0 ? this.idMenuPai : this.idEqto), (this.endereco & 0xFF), super.userInstall);
   }

   @Override
   protected boolean verificarAlarmeConfig(Config config)
   {
      boolean sucesso = super.verificarAlarmeConfig(config);

      if (sucesso && config != null)
      {
         this.periferico = (this.install.perifericos != null ? this.install.perifericos.get(this.endereco) : null);

         if (this.periferico != null)
         {
            CacheProg cacheProg = this.memoryStorage.getCacheProg(this.log, super.getBaseContext());
            boolean titleOk = false;

            if (this.idEqto != 0)
            {
               EqtoComercialData eqtoComercial = cacheProg.eqtosComerciais.get(this.idEqto);
               if (eqtoComercial != null)
               {
                  super.setTitle(R.string.Programar_periferico);
                  titleOk = true;
               }
            }

            // When both ids are nonzero, the parent menu's name set here replaces the equipment
            // title.
            if (this.idMenuPai != 0)
            {
               MenuProgData menuProg = cacheProg.menusProg.get(this.idMenuPai);
               if (menuProg != null)
               {
                  super.setTitle(menuProg.nome);
                  titleOk = true;
               }
            }

            // If neither id found a cache entry, the screen finishes, cancelarActivity is set and
            // false is returned, so callers stop.
            if (!titleOk)
            {
               this.log.write("ERRO: tela aberta, mas menu nao existe no cache! Fechando tudo");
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

   @Override
   protected void refreshBlocos(Config config)
   {
      this.log.write("Iniciando revisao dos %d blocos da tela", this.blocosAdapter.getItemCount());
      // The begin and end revision calls bracket every add and refresh below; the array returned
      // at the end holds the counts of reviewed, new, modified and removed blocks, in the order
      // they are logged.
      this.blocosAdapter.iniciarRevisaoBlocos();

      CacheProg cacheProg = this.memoryStorage.getCacheProg(this.log, super.getBaseContext());
      SparseArray<MenuProgData> submenus = null;

      if (this.idEqto != 0)
      {
         EqtoComercialData eqtoComercial = cacheProg.eqtosComerciais.get(this.idEqto);
         if (eqtoComercial != null)
         {
            submenus = eqtoComercial.menuRaiz;
         }
      }

      // When both ids are set, the parent menu's submenus replace the equipment's root menu.
      if (this.idMenuPai != 0)
      {
         MenuProgData menuProg = cacheProg.menusProg.get(this.idMenuPai);
         if (menuProg != null)
         {
            submenus = menuProg.submenus;
         }
      }

      // Without a peripheral, no menu block is listed.
      final int total = (submenus != null && this.periferico != null ? submenus.size() : 0);
      for (int index = 0; index < total; index++)
      {
         MenuProgData menuProg = submenus.valueAt(index);

         // versaoMin and versaoMax are inclusive bounds, and null leaves that side open. With min
         // 3 and max 5, versions 2 and 6 are skipped and versions 3 to 5 are shown.
         boolean versaoInvalida =
            (menuProg.versaoMin != null && menuProg.versaoMin > this.periferico.versao) ||
            (menuProg.versaoMax != null && menuProg.versaoMax < this.periferico.versao);

         if (versaoInvalida)
         {
            continue;
         }

         this.refreshMenuBloco(menuProg);
      }

      this.refreshRefreshBloco();

      final int[] resultado = this.blocosAdapter.finalizarRevisaoBlocos();
      this.log.write("%d blocos revisados (%d novos, %d modificados, %d removidos)",
         resultado[0], resultado[1], resultado[2], resultado[3]);
   }

   private void refreshMenuBloco(MenuProgData menuProg)
   {
      // An existing block is refreshed in place; a missing one is created and added.
      MenuBloco bloco = (MenuBloco) this.blocosAdapter.procurarBloco(MenuBloco.getID(menuProg.idMenu));

      if (bloco != null)
      {
         this.blocosAdapter.refreshBloco(bloco);
      }
      else
      {
         bloco = new MenuBloco(this, menuProg);
         this.blocosAdapter.adicionarBloco(bloco);
      }
   }

   private void refreshRefreshBloco()
   {
      RefreshBloco bloco = (RefreshBloco) this.blocosAdapter.procurarBloco("RefreshBloco");

      // Once recarregado is true, an existing refresh block is removed. While it is false, each
      // revision adds a RefreshBloco and asks CacheProgSync to sync this menu.
      if (bloco != null && this.recarregado)
      {
         this.blocosAdapter.removerBloco(bloco);
      }
      else if (this.recarregado == false)
      {
         bloco = new RefreshBloco(this);
         this.blocosAdapter.adicionarBloco(bloco);

         CacheProgSync cacheProgSync = super.getCacheProgSync();
         CacheProg cacheProg = this.memoryStorage.getCacheProg(this.log, super.getBaseContext());
         // An id of 0 is passed as null, so the sync is told about only the id this screen was
         // opened with.
         Integer idEqto = (this.idEqto != 0 ? this.idEqto : null);
         Integer idMenu = (this.idMenuPai != 0 ? this.idMenuPai : null);

         cacheProgSync.sincronizarMenuProg(idEqto, idMenu, cacheProg, this, this);
      }
   }

   @Override
   public void onCommandControlFinish()
   {
      Config config = this.memoryStorage.getConfig();
      // A null config skips the check. Otherwise the screen is checked again after a command, and
      // the base is not called when the check closed the screen.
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
      // Marks the sync as done and always passes true, so the base shows no alert.
      this.recarregado = true;
      super.onCacheProgSyncError(appExc, true);
   }

   @Override
   public void onCacheProgSyncSuccess(boolean baixandoWebviews)
   {
      // Set before the check, so the next refreshBlocos removes the refresh block.
      this.recarregado = true;

      Config config = this.memoryStorage.getConfig();
      boolean sucesso = (config == null || this.verificarAlarmeConfig(config));
      if (sucesso == false)
      {
         return;
      }

      super.onCacheProgSyncSuccess(baixandoWebviews);
   }

   @Override
   protected int getLayoutId()
   {
      return R.layout.menuprog_activity;
   }
}
