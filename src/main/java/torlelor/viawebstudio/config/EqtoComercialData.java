/*
 * Describes one commercial equipment: its id, description, list of models and a map of root menus
 * keyed by menu id. loadJSON rebuilds both the models and the root menus. Menus are looked up in,
 * or added to, cacheProg.menusProg, so every equipment that lists the same idMenu shares one
 * MenuProgData instance. reloadJSON merges models in place, reloadJSONRaiz refreshes only the
 * version and the menu tree, gerarJSON writes everything back, and getModeloEqto picks the model
 * that matches a peripheral.
 */
package torlelor.viawebstudio.config;

import android.util.SparseArray;

import java.util.ArrayList;

import torlelor.viawebstudio.util.JsonArray;
import torlelor.viawebstudio.util.JsonObject;
import torlelor.viawebstudio.viaweb.PerifericoData;

//--------------------------------------------------------------------------------------------------
public class EqtoComercialData {

//--------------------------------------------------------------------------------------------------
// variaveis locais
//--------------------------------------------------------------------------------------------------

	public int idEqto;
	public String descricao;
	/**
	 * Never null: created in the constructor and only cleared or edited afterwards, never
	 * replaced.
	 */
	ArrayList<ModeloEqtoData> modelosEqto;
	Integer versaoModelo;
	/**
	 * Null when the last load had no "submenus" array; otherwise keyed by idMenu.
	 */
	public SparseArray<MenuProgData> menuRaiz;
	Integer versaoEqto;

//--------------------------------------------------------------------------------------------------
// construtor
//--------------------------------------------------------------------------------------------------

	EqtoComercialData(int idEqto) {
		this.idEqto = idEqto;
		descricao = null;
		modelosEqto = new ArrayList<>();
		versaoModelo = null;
		menuRaiz = null;
		versaoEqto = null;
	}

//--------------------------------------------------------------------------------------------------
// metodos
//--------------------------------------------------------------------------------------------------

	void loadJSON(JsonObject json, CacheProg cacheProg) {
		descricao = json.getString("descricao");
		versaoModelo = json.getInteger("versaoModelo");
		// Cleared first so a load replaces the models; entries that are not objects or have no
		// "modelo" id are skipped.
		modelosEqto.clear();
		JsonArray jsonModelos = json.getArray("modelosEqto");
		if (jsonModelos != null) {
			int count = jsonModelos.length();
			for (int i = 0; i < count; i++) {
				JsonObject jsonModelo = jsonModelos.getObjectAt(i);
				if (jsonModelo != null) {
					Integer idModelo = jsonModelo.getInteger("modelo");
					if (idModelo != null) {
						ModeloEqtoData modeloEqto = new ModeloEqtoData(idModelo);
						modeloEqto.loadJSON(jsonModelo);
						modelosEqto.add(modeloEqto);
					}
				}
			}
		}
        versaoEqto = json.getInteger("versaoEqto");
		// A missing "submenus" array sets menuRaiz to null, discarding any menus loaded before.
		JsonArray jsonSubmenus = json.getArray("submenus");
		if (jsonSubmenus != null) {
			if (menuRaiz == null)
				menuRaiz = new SparseArray<>();
			else menuRaiz.clear();
			int count = jsonSubmenus.length();
			for (int i = 0; i < count; i++ ) {
				JsonObject jsonMenu = jsonSubmenus.getObjectAt(i);
				if (jsonMenu != null) {
					Integer idMenu = jsonMenu.getInteger("idMenu");
					if (idMenu != null) {
                        // The shared cache is checked first, so loading into a cached menu
                        // overwrites its contents for every equipment that holds it.
                        MenuProgData menuData = cacheProg.menusProg.get(idMenu);
                        if (menuData == null) {
                            menuData = new MenuProgData(idMenu);
                            cacheProg.menusProg.put(idMenu, menuData);
                        }
						menuData.loadJSON(jsonMenu, cacheProg);
						// If idMenu appears twice, put replaces the earlier entry and the last
						// occurrence wins.
						menuRaiz.put(idMenu, menuData);
					}
				}
			}
		} else menuRaiz = null;
	}

	//----------------------------------------------------------------------------------------------
	void reloadJSON(JsonObject json) {
		// Leaves versaoEqto and the menus untouched; reloadJSONRaiz handles those.
		descricao = json.getString("descricao");
		versaoModelo = json.getInteger("versaoModelo");
		JsonArray jsonModelos = json.getArray("modelosEqto");
		if (jsonModelos != null) {
			// Mark-and-sweep: all current models start unrevisado, each one matched or created
			// below is marked revisado, and the rest are removed. Without a "modelosEqto" array
			// the list stays as it is.
			int count = modelosEqto.size();
			for (int i = count - 1; i >= 0; i--)
				modelosEqto.get(i).revisado = false;
			count = jsonModelos.length();
			for (int i = 0; i < count; i++) {
				JsonObject jsonModelo = jsonModelos.getObjectAt(i);
				Integer idModelo = (jsonModelo != null) ? jsonModelo.getInteger("modelo") : null;
				if ((jsonModelo != null) && (idModelo != null)) {
					ModeloEqtoData modeloEqto = null;
					int size = modelosEqto.size();
					// Matching uses equalsJSON rather than the id, and the first match wins.
					// Models added earlier in this same loop are also candidates for later
					// entries.
					for (int j = 0; j < size; j++) {
						ModeloEqtoData old = modelosEqto.get(j);
						if (old.equalsJSON(jsonModelo)) {
							modeloEqto = old;
							break;
						}
					}
					if (modeloEqto != null) modeloEqto.reloadJSON(jsonModelo);
					else {
						modeloEqto = new ModeloEqtoData(idModelo);
						modeloEqto.loadJSON(jsonModelo);
						modelosEqto.add(modeloEqto);
					}
					modeloEqto.revisado = true;
				}
			}
			// remove os modelos que nao vieram no JSON
			for (int i = modelosEqto.size() - 1; i >= 0; i--)
				if (!modelosEqto.get(i).revisado)
					modelosEqto.remove(i);
		}
	}
//----------------------------------------------------------------------------------------------
        void reloadJSONRaiz(JsonObject json, CacheProg cacheProg) {
                // Same flow as the menu part of loadJSON, but existing menus are refreshed with
                // reloadJSONSub; a missing "submenus" array again sets menuRaiz to null.
                versaoEqto = json.getInteger("versaoEqto");
                JsonArray jsonSubmenus = json.getArray("submenus");
                if (jsonSubmenus != null) {
                    if (menuRaiz == null) menuRaiz = new SparseArray<>();
                    else menuRaiz.clear();
                    int count = jsonSubmenus.length();
                    for (int i = 0; i < count; i++ ) {
                        JsonObject jsonMenu = jsonSubmenus.getObjectAt(i);
                        if (jsonMenu != null) {
                            Integer idMenu = jsonMenu.getInteger("idMenu");
                            if (idMenu != null) {
                                MenuProgData menuData = cacheProg.menusProg.get(idMenu);
                                if (menuData == null) {
                                    menuData = new MenuProgData(idMenu);
                                    cacheProg.menusProg.put(idMenu, menuData);
                                }
                                menuData.reloadJSONSub(jsonMenu, cacheProg);
                                menuRaiz.put(idMenu, menuData);
                            }
                        }
                    }
                } else menuRaiz = null;
            }

	//----------------------------------------------------------------------------------------------
	JsonObject gerarJSON() {
		JsonObject json = new JsonObject();
		// idEqto is written here but not read by loadJSON; the id always comes from the
		// constructor.
		json.put("idEqto", idEqto);
		json.put("descricao", descricao);
		json.put("versaoModelo", versaoModelo);
		json.put("versaoEqto", versaoEqto);
		// Empty arrays are left out, so loading this output back leaves menuRaiz null when there
		// were no menus.
		int size = modelosEqto.size();
		if (size > 0) {
			JsonArray jsonModelos = new JsonArray();
			for (int i = 0; i < size; i++)
				jsonModelos.put(modelosEqto.get(i).gerarJSON());
			json.put("modelosEqto", jsonModelos);
		}
		size = ((menuRaiz != null) ? menuRaiz.size() : 0);
		if (size > 0) {
			JsonArray jsonSubmenus = new JsonArray();
			for (int i = 0; i < size; i++)
				jsonSubmenus.put(menuRaiz.valueAt(i).gerarJSON());
			json.put("submenus", jsonSubmenus);
		}
		return json;
	}

	//----------------------------------------------------------------------------------------------
	ModeloEqtoData getModeloEqto(PerifericoData periferico) {
		// Returns the first model, in list order, whose match accepts the peripheral, or null if
		// none does.
		int size = modelosEqto.size();
		for (int i = 0; i < size; i++) {
			ModeloEqtoData modeloEqto = modelosEqto.get(i);
			if (modeloEqto.match(periferico)) return modeloEqto;
		}
		return null;
	}

}
