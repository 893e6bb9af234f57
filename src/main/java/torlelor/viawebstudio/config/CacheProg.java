/*
 * Caches the programming-menu catalogue: webviews, commercial equipment and menus, each in a
 * SparseArray keyed by integer ID, and persists it as cacheProg.json in the app's cache directory.
 * The constructor reads that file, loading webviews before equipment, then applies an upgrade step
 * to caches built before version 7. The gerarConsultaMenuProg overloads turn the cached versions
 * into request JSON. processarNovosMenusProg merges a server answer into the maps, marks the cache
 * as the current build, saves it when the answer had any section, and returns the webviews whose
 * new files must be downloaded.
 */
package torlelor.viawebstudio.config;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonArray;
import torlelor.viawebstudio.util.JsonObject;
import torlelor.viawebstudio.viaweb.PerifericoData;

public class CacheProg {

	/**
	 * Keyed by idEqto; loaded from the file's "equipamentos" array and merged from answers.
	 */
	public SparseArray<EqtoComercialData> eqtosComerciais = new SparseArray<>();
	/**
	 * Keyed by idMenu; filled only from the "menus" array of an answer, since gerarJSON does not
	 * write this map directly.
	 */
	public SparseArray<MenuProgData> menusProg = new SparseArray<>();
	/**
	 * Keyed by idWebview; loaded first in the constructor so the map is already filled when
	 * equipment and menus load.
	 */
	SparseArray<WebviewData> webviews = new SparseArray<>();
	/**
	 * Build version of the cache contents; null when the file is missing or lacks the key, treated
	 * as 0 by the constructor, and set to 29 by processarNovosMenusProg.
	 */
	private Integer versaoBuild;

	/**
	 * A missing or unreadable file leaves every map empty and returns before the upgrade check, so
	 * versaoBuild stays null.
	 */
	CacheProg(Log log, Context applicationContext) {
		String arqJson = lerCacheProgJson(log, applicationContext);
		if (arqJson==null)
			return;

		try {
			JsonObject json=new JsonObject(arqJson);

			JsonArray jsonArr = json.getArray("webviews");
			// With no "webviews" array nothing is loaded and the early return also skips the
			// below-7 upgrade.
			if (jsonArr==null) {
				log.write("Webviews nao existem, app precisa ser migrado para novo formato (reset de cache)");
				return;
			}

			int qtd=jsonArr.length();
			if (qtd>0) {
				log.write("Carregando %d webviews(s)...", qtd);
				for (int i=0; i<qtd; ++i) {
					JsonObject wvJson=jsonArr.getObjectAt(i);
					// Entries that are null or have no idWebview are logged and skipped; later
					// entries still load.
					Integer idWebview=(wvJson==null)?null:wvJson.getInteger("idWebview");
					if (wvJson==null || idWebview==null) {
						log.write("Erro: webview nao possui ID: %s", (wvJson==null)?"":wvJson.toString());
						continue;
					}

					// The webview is registered in the map before its JSON is loaded into it.
					WebviewData webviewData = new WebviewData(idWebview);
					webviews.put(idWebview, webviewData);
					webviewData.loadJSON(wvJson);
				}
			}

			JsonArray eqtosJson = json.getArray("equipamentos");
			// A missing "equipamentos" array counts as zero entries instead of ending the load.
			qtd = (eqtosJson==null)?0:eqtosJson.length();
			if (qtd>0) {
				log.write("Carregando %d equipamento(s)...", qtd);

				for (int i=0; i<qtd; ++i) {
					JsonObject eqtoJson=eqtosJson.getObjectAt(i);
					Integer idEqto=(eqtoJson==null)?null:eqtoJson.getInteger("idEqto");
					if (eqtoJson==null || idEqto==null) {
						log.write("Erro: equipamento nao possui ID: %s", (eqtoJson==null)?"":eqtoJson.toString());
						continue;
					}

					EqtoComercialData eqtoData = new EqtoComercialData(idEqto);
					eqtosComerciais.put(idEqto, eqtoData);
					// Each equipment receives this cache while loading, with the webviews above
					// already in place.
					eqtoData.loadJSON(eqtoJson, this);
				}
			}

			// Read last, so any exception while loading leaves it null, which the check below
			// treats as version 0.
			versaoBuild = json.getInteger("versaoBuild");

		} catch(Exception ex) {
			log.write("Erro convertendo menus em JSON: %s - %s", AppException.toDebugString(ex), arqJson);
		}

		// cacheProg.json de versao antiga (<7): forca obter novamente os modelos dos eqtos
		int versaoBuildConvertido = (versaoBuild==null)?0:versaoBuild;
		// Examples: versaoBuild null becomes 0 and 5 stays 5, both run the upgrade; 29 or any
		// negative value skips it.
		if (versaoBuildConvertido>=0 && versaoBuildConvertido<7) {
			preUpgradePara7(log);
		}
	}

	/**
	 * Lowers each cached versaoModelo by one, e.g. 4 becomes 3; that lowered value is what the
	 * idEqto query later sends as versaoModelo. Equipment with a null versaoModelo is left
	 * unchanged.
	 */
	private void preUpgradePara7(Log log) {
		log.write("Atualizando de versao <7, forcando obter modelos dos eqtos");
		int qtd = eqtosComerciais.size();
		for (int i=0; i<qtd; ++i) {
			EqtoComercialData eqData = eqtosComerciais.valueAt(i);
			Integer versao = eqData.versaoModelo;
			if (versao==null)
				// so forcamos aqueles que jah tem versao de modelo
				continue;
			eqData.versaoModelo = versao-1;
		}
	}

	/**
	 * Returns the whole file as one string, or null on any exception, including a missing file.
	 */
	private String lerCacheProgJson(Log log, Context applicationContext) {
		String filename = applicationContext.getCacheDir().getAbsolutePath() + File.separator + "cacheProg.json";
		try {
			// se nao existir, ou nao conseguir abrir pra leitura, retorna null
			log.write("Abrindo arquivo %s", filename);

			BufferedReader rd;
			// StandardCharsets exists only from KITKAT on; older devices name the same charset as
			// a string.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				rd = new BufferedReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8));
			} else {
				rd = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
			}

			StringBuilder result = new StringBuilder();
			String line;
			// Closed even when a read fails.
			try (rd) {
				// readLine strips line breaks and none are added back, so the lines are joined
				// directly.
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
			}
			log.write("Arquivo %s lido: %d bytes", filename, result.length());
			return result.toString();
		}
		catch(Exception ex) {
			log.write("Erro lendo arquivo %s: %s", filename, AppException.toDebugString(ex));
			return null;
		}
	}

	void salvarEmDisco(Log log, Context applicationContext) {
		JsonObject json = gerarJSON(log);
		// getBytes() with no argument uses the platform default charset, which on Android is
		// UTF-8, matching the reader.
		salvarCacheProgJson(json.toString().getBytes(), log, applicationContext);
	}

	/**
	 * Overwrites the whole file; a write failure is only logged and never reaches the caller.
	 */
	private void salvarCacheProgJson(byte[] bytes, Log log, Context applicationContext) {
		String filename = applicationContext.getCacheDir().getAbsolutePath()+File.separator+"cacheProg.json";
		try {
			// Closed even when the write fails.
			try (FileOutputStream fos = new FileOutputStream(filename)) {
				fos.write(bytes);
			}
			log.write("Arquivo %s salvo em disco, %d bytes", filename, bytes.length);
		}
		catch(Exception e) {
			log.write("Erro ao gravar arquivo %s: %s", filename, AppException.toDebugString(e));
		}
	}

	/**
	 * Writes the "webviews", "equipamentos" and "versaoBuild" keys, the same ones the constructor
	 * reads back.
	 */
	private JsonObject gerarJSON(Log log) {
		log.write("Gerando JSON de %d webviews(s)...", webviews.size());
		JsonArray jsonArrWebviews = new JsonArray();
		int qtd=webviews.size();
		for (int w=0; w<qtd; w++) {
			JsonObject json = webviews.valueAt(w).gerarJSON();
			jsonArrWebviews.put(json);
		}
		JsonObject json = new JsonObject();
		json.put("webviews", jsonArrWebviews);

		log.write("Gerando JSON de %d eqtos(s)...", eqtosComerciais.size());
		JsonArray jsonArr = new JsonArray();
		qtd=eqtosComerciais.size();
		for (int i=0; i<qtd; ++i) {
			JsonObject jsonObj = eqtosComerciais.valueAt(i).gerarJSON();
			jsonArr.put(jsonObj);
		}
		// append "arrays" to json
		json.put("equipamentos", jsonArr);

		json.put("versaoBuild", versaoBuild);

		return json;
	}

	/**
	 * modelos and centrais are parallel lists: entry i pairs modelos.get(i) with centrais.get(i),
	 * so centrais needs at least as many items as modelos. Example: [12, 40] with [true, false]
	 * yields {modelo:12, central:true} and {modelo:40, central:false}.
	 */
	JsonObject gerarConsultaMenuProg(ArrayList<Integer> modelos, ArrayList<Boolean> centrais, boolean eqtosApenasNome, Log log) {
		JsonObject json=new JsonObject();

		log.write("Gerando JSON para consultar %s de %d modelos de eqto...", (eqtosApenasNome)?"nomes":"menus de programacao", modelos.size());

		JsonArray jsonArr = new JsonArray();
		int qtd=modelos.size();

		for (int i=0; i<qtd; ++i) {
			JsonObject jsonModelo = new JsonObject();
			jsonModelo.put("modelo", modelos.get(i));
			jsonModelo.put("central", centrais.get(i));
			jsonArr.put(jsonModelo);
		}

		// append "arrays" to json
		json.put("equipamentos", jsonArr);

		// The flag key is sent only when true, as the integer 1; otherwise it is absent.
		if (eqtosApenasNome) {
			json.put("eqtosApenasNome", Integer.valueOf(1));
		}

		return json;
	}

	// sem idEqto e sem idMenu consulta os modelos de todos os eqtos;
	// com idEqto consulta modelos e menu raiz do eqto; senao consulta submenus do idMenu
	JsonObject gerarConsultaMenuProg(Integer idEqto, Integer idMenu, Log log) {
		JsonObject json = new JsonObject();
		if (idEqto==null && idMenu==null) {
			log.write("Gerando JSON para consultar menus de programacao de %d eqtos(s)...", eqtosComerciais.size());
			JsonArray jsonArr = new JsonArray();
			int qtd=eqtosComerciais.size();
			// One entry per model of each equipment, so the array length is the total model count,
			// not the equipment count.
			for (int i=0; i<qtd; ++i) {
				EqtoComercialData eqtoData = eqtosComerciais.valueAt(i);
				int qtd2 = eqtoData.modelosEqto.size();
				for (int i2=0; i2<qtd2; ++i2) {
					jsonArr.put(eqtoData.modelosEqto.get(i2).gerarConsultaModelos());
				}
			}
			// append "arrays" to json
			json.put("equipamentos", jsonArr);
		}
		else if (idEqto!=null) {
			log.write("Gerando JSON para consultar modelos e menu raiz do eqto %d", idEqto);
			json.put("idEqto", idEqto);

			// An idEqto not in the cache sends only the ID, with no versions.
			EqtoComercialData eqtoData = eqtosComerciais.get(idEqto);
			if (eqtoData!=null) {
				json.put("versaoEqto", eqtoData.versaoEqto);
				json.put("versaoModelo", eqtoData.versaoModelo);
			}
		}
		else {
			log.write("Gerando JSON para consultar submenus do menu %d", idMenu);
			json.put("idMenu", idMenu);

			MenuProgData menuData = menusProg.get(idMenu);
			if (menuData!=null) {
				json.put("versaoMenu", menuData.versaoMenu);
				// A pending novoWebview takes precedence, so the version reported is the newest
				// known even before its file has been downloaded.
				if (menuData.novoWebview!=null) {
					json.put("idWebview", Integer.valueOf(menuData.novoWebview.idWebview));
					json.put("versaoWebview", menuData.novoWebview.versaoWebview);
				} else if (menuData.webview!=null) {
					json.put("idWebview", Integer.valueOf(menuData.webview.idWebview));
					json.put("versaoWebview", menuData.webview.versaoWebview);
				}
			}
		}

		return json;
	}

	// recarrega eqtos, menus e webviews da resposta; retorna os webviews com nova versao a baixar (ou null se nenhum)
	ArrayList<WebviewData> processarNovosMenusProg(JsonObject json, Log log, Context applicationContext) {
		boolean salvarCacheProg = false;

		// Known equipment is refreshed with reloadJSON; unknown IDs are created and fully loaded.
		// Entries without idEqto are skipped.
		JsonArray arr = json.getArray("equipamentos");
		if (arr!=null) {
			int qtd=arr.length();
			log.write("Recarregando informacoes de %d equipamento(s)...", qtd);
			for (int i=0; i<qtd; ++i) {
				JsonObject eqtoModelosJson=arr.getObjectAt(i);
				Integer idEqto=(eqtoModelosJson!=null)?eqtoModelosJson.getInteger("idEqto"):null;
				if (idEqto==null) continue;

				EqtoComercialData eqtoData=eqtosComerciais.get(idEqto);
				if (eqtoData!=null) {
					eqtoData.reloadJSON(eqtoModelosJson);
				}
				else {
					eqtoData = new EqtoComercialData(idEqto);
					eqtosComerciais.put(idEqto, eqtoData);
					eqtoData.loadJSON(eqtoModelosJson,this);
				}
			}
			// Set whenever the array is present, even when empty.
			salvarCacheProg=true;
		}

		arr = json.getArray("menus");
		if (arr!=null) {
			int qtd=arr.length();
			log.write("Recarregando informacoes de %d menu(s)...", qtd);
			for (int i=0; i<qtd; ++i) {
				JsonObject menuPaiJson=arr.getObjectAt(i);

				Integer idEqto=(menuPaiJson!=null)?menuPaiJson.getInteger("idEqto"):null;

				// One entry can carry both idEqto and idMenu: the equipment's root is reloaded
				// first, then the menu itself.
				if (idEqto!=null) {
					EqtoComercialData eqtoData=eqtosComerciais.get(idEqto);
					if (eqtoData!=null) {
						eqtoData.reloadJSONRaiz(menuPaiJson,this);
					}
					else {
						eqtoData = new EqtoComercialData(idEqto);
						eqtosComerciais.put(idEqto, eqtoData);
						eqtoData.loadJSON(menuPaiJson,this);
					}
				}

				Integer idMenu=(menuPaiJson!=null)?menuPaiJson.getInteger("idMenu"):null;

				if (idMenu==null)
					continue;
				MenuProgData menuData=menusProg.get(idMenu);
				if (menuData!=null) {
					menuData.reloadJSONPai(menuPaiJson,this);
				}
				else {
					menuData=new MenuProgData(idMenu);
					menusProg.put(idMenu, menuData);
					menuData.loadJSON(menuPaiJson,this);
				}
			}
			salvarCacheProg=true;
		}

		ArrayList<WebviewData> webviewsParaDownload=new ArrayList<>();
		arr = json.getArray("webviews");
		if (arr!=null) {
			int qtd=arr.length();
			log.write("Recarregando informacoes de %d webviews(s)...", qtd);
			for (int i=0; i<qtd; ++i) {
				JsonObject menuWebviewJson=arr.getObjectAt(i);
				Integer idWebview=(menuWebviewJson!=null)?menuWebviewJson.getInteger("idWebview"):null;
				if (idWebview==null)
					continue;
				// Unknown webviews are created empty and then filled through reloadJSON, the same
				// path as known ones.
				WebviewData webviewData = webviews.get(idWebview);
				if (webviewData==null) {
					webviewData = new WebviewData(idWebview);
					webviews.put(idWebview, webviewData);
				}
				webviewData.reloadJSON(menuWebviewJson);

				// nova versao com arquivo definido precisa ser baixada
				if (webviewData.novaVersaoWebview != null && webviewData.arquivo != null) {
					webviewsParaDownload.add(webviewData);
				}
			}
			salvarCacheProg=true;
		}

		// cacheProg reescrito, atualiza a versao
		versaoBuild = 29;
		if (salvarCacheProg)
			salvarEmDisco(log,applicationContext);

		// Returns null rather than an empty list when nothing needs downloading.
		return (webviewsParaDownload.size()==0)?null:webviewsParaDownload;
	}


	/**
	 * Scans equipment in index order, i.e. ascending idEqto, and returns the first that has a
	 * model for the peripheral, or null.
	 */
	public EqtoComercialData getEqtoComercial(PerifericoData periferico) {
		for (int i=0, qtd=eqtosComerciais.size(); i<qtd; ++i) {
			EqtoComercialData eqtoItem = eqtosComerciais.valueAt(i);
			if (eqtoItem.getModeloEqto(periferico)!=null)
				return eqtoItem;
		}
		return null;
	}

	/**
	 * Same scan as getEqtoComercial, returning the matching model instead of its equipment.
	 */
	public ModeloEqtoData getModeloEqto(PerifericoData periferico) {
		for (int i=0, qtd=eqtosComerciais.size(); i<qtd; ++i) {
			ModeloEqtoData modeloEqto = eqtosComerciais.valueAt(i).getModeloEqto(periferico);
			if (modeloEqto!=null)
				return modeloEqto;
		}
		return null;
	}

}
