/*
 * Holds one menu entry of a program configuration as a tree node. A leaf points to a WebviewData,
 * with its paramJS, and may also hold a pending replacement in novoWebview with its own
 * novoParamJS. A parent has no webview and holds child menus keyed by id. loadJSON builds the tree
 * from stored JSON, reloadJSONPai and reloadJSONSub apply a fresh payload, and gerarJSON writes
 * the tree back with the same keys. Webviews and child menus are looked up by id in
 * dadosProg.webviews and dadosProg.menusProg and are created and registered there when absent, so
 * the same id maps to one shared instance.
 */
package torlelor.viawebstudio.config;

import android.content.Context;
import android.util.SparseArray;

import torlelor.viawebstudio.util.JsonArray;
import torlelor.viawebstudio.util.JsonObject;

public class MenuProgData {
    public int idMenu;
    public String nome;
    public Integer ordem;
    public Integer versaoMin;
    public Integer versaoMax;
    Integer versaoMenu;

    public WebviewData webview;
    public String paramJS;
    /**
     * Pending webview and its parameter, set only on a leaf; gerarJSON writes them as
     * idNovoWebview and novoParamJS, so a later loadJSON restores them.
     */
    WebviewData novoWebview;
    String novoParamJS;

    /**
     * Children keyed by idMenu; null on a leaf and on a parent whose JSON has no submenus array.
     */
    public SparseArray<MenuProgData> submenus;

    /**
     * The placeholder is registered in dadosProg.menusProg before loadJSON or reloadJSONSub fills
     * it, so later lookups of the same id reuse it.
     */
    MenuProgData(int idMenuJSON) {
        // cria apenas um objeto em branco associando ao id
        this.idMenu = idMenuJSON;
    }
    /**
     * A present idWebview makes this node a leaf; otherwise it is a parent whose children are
     * loaded recursively with this same method.
     */
    void loadJSON(JsonObject objJSON, CacheProg dadosProg) {
        this.nome = objJSON.getString("nome");
        this.ordem = objJSON.getInteger("ordem");

        this.versaoMin = objJSON.getInteger("versaoMin");
        this.versaoMax = objJSON.getInteger("versaoMax");
        this.versaoMenu = objJSON.getInteger("versaoMenu");

        Integer idWebviewJSON = objJSON.getInteger("idWebview");
        if (idWebviewJSON != null) {
            // menu não possui submenus
            this.submenus = null;

            // pega webview telas definitivas
            this.webview = dadosProg.webviews.get(idWebviewJSON);
            // Reuses the WebviewData already registered for this id, so menus naming the same
            // webview share one instance; on first sight it is created and registered.
            if (this.webview == null) {
                this.webview = new WebviewData(idWebviewJSON);
                dadosProg.webviews.put(idWebviewJSON, this.webview);
            }

            this.paramJS = objJSON.getString("paramJS");

            Integer idNovoWebviewJSON = objJSON.getInteger("idNovoWebview");
            if (idNovoWebviewJSON != null) {
                // pega webview telas em teste
                this.novoWebview = dadosProg.webviews.get(idNovoWebviewJSON);
                if (this.novoWebview == null) {
                    this.novoWebview = new WebviewData(idNovoWebviewJSON);
                    dadosProg.webviews.put(idNovoWebviewJSON, this.novoWebview);
                }
                this.novoParamJS = objJSON.getString("novoParamJS");
            } else {
                this.novoWebview = null;
                this.novoParamJS = null;
            }

        } else {
            // menu é pai (não possui webview, mas possui submenu)
            this.webview = null;
            this.paramJS = null;
            this.novoWebview = null;
            this.novoParamJS = null;

            JsonArray submenusJSON = objJSON.getArray("submenus");
            if (submenusJSON != null) {
                // Reuses the container but empties it, so children dropped from the JSON do not
                // stay in the tree; this method does not remove them from dadosProg.menusProg.
                if (this.submenus == null) {
                    this.submenus = new SparseArray<>();
                } else {
                    this.submenus.clear();
                }

                int len = submenusJSON.length();
                for (int i=0; i<len; i++) {
                    JsonObject submenuJSON = submenusJSON.getObjectAt(i);
                    // Entries for which getObjectAt returns null, and entries without idMenu, are
                    // skipped without error.
                    if (submenuJSON == null) {
                        continue;
                    }

                    Integer idSubmenuJSON = submenuJSON.getInteger("idMenu");
                    if (idSubmenuJSON != null) {
                        MenuProgData submenu = dadosProg.menusProg.get(idSubmenuJSON);
                        if (submenu == null) {
                            submenu = new MenuProgData(idSubmenuJSON);
                            dadosProg.menusProg.put(idSubmenuJSON, submenu);
                        }

                        submenu.loadJSON(submenuJSON, dadosProg);

                        this.submenus.put(idSubmenuJSON, submenu);
                    }
                }
            } else {
                this.submenus = null;
            }

        }
    }
    /**
     * Applies a fresh payload to a top-level menu: only versaoMenu and the webview or children
     * change, while nome, ordem, versaoMin and versaoMax keep their values.
     */
    void reloadJSONPai(JsonObject objJSON, CacheProg dadosProg) {
        this.versaoMenu = objJSON.getInteger("versaoMenu");

        Integer idWebviewJSON = objJSON.getInteger("idWebview");
        if (idWebviewJSON != null) {
            // menu não possui submenus
            this.submenus = null;

            // pega webview telas definitivas
            WebviewData tmpWebview = dadosProg.webviews.get(idWebviewJSON);
            if (tmpWebview == null) {
                tmpWebview = new WebviewData(idWebviewJSON);
                dadosProg.webviews.put(idWebviewJSON, tmpWebview);
            }

            // Example: current webview id 5 and payload idWebview 7 keeps webview 5 and parks 7 in
            // novoWebview, with the payload's paramJS as novoParamJS. Payload idWebview 5, or no
            // current webview, replaces webview and paramJS and clears any pending pair.
            if (this.webview != null && this.webview.idWebview != tmpWebview.idWebview) {
                // se mudou o webview, coloca como novo webview
                this.novoWebview = tmpWebview;
                this.novoParamJS = objJSON.getString("paramJS");
            } else {
                // caso esteja atualizando mesmo webview
                this.webview = tmpWebview;
                this.paramJS = objJSON.getString("paramJS");

                this.novoWebview = null;
                this.novoParamJS = null;
            }

        } else {
            // menu é pai (não possui webview, mas possui submenu)
            this.webview = null;
            this.paramJS = null;
            this.novoWebview = null;
            this.novoParamJS = null;

            JsonArray submenusJSON = objJSON.getArray("submenus");
            if (submenusJSON != null) {
                if (this.submenus == null) {
                    this.submenus = new SparseArray<>();
                } else {
                    this.submenus.clear();
                }

                int len = submenusJSON.length();
                for (int i=0; i<len; i++) {
                    JsonObject submenuJSON = submenusJSON.getObjectAt(i);
                    if (submenuJSON == null) {
                        continue;
                    }

                    Integer idSubmenuJSON = submenuJSON.getInteger("idMenu");
                    if (idSubmenuJSON != null) {
                        MenuProgData submenu = dadosProg.menusProg.get(idSubmenuJSON);
                        if (submenu == null) {
                            submenu = new MenuProgData(idSubmenuJSON);
                            dadosProg.menusProg.put(idSubmenuJSON, submenu);
                        }

                        // Children go through reloadJSONSub, which refreshes their names, order
                        // and version bounds.
                        submenu.reloadJSONSub(submenuJSON, dadosProg);

                        this.submenus.put(idSubmenuJSON, submenu);
                    }
                }
            } else {
                this.submenus = null;
            }

        }
    }
    /**
     * Reload for a child menu, using the same webview-change rule as reloadJSONPai. When idWebview
     * is absent, it clears the webview fields but leaves submenus and versaoMenu as they were.
     */
    void reloadJSONSub(JsonObject objJSON, CacheProg dadosProg) {
        this.nome = objJSON.getString("nome");
        this.ordem = objJSON.getInteger("ordem");

        this.versaoMin = objJSON.getInteger("versaoMin");
        this.versaoMax = objJSON.getInteger("versaoMax");

        Integer idWebviewJSON = objJSON.getInteger("idWebview");
        if (idWebviewJSON != null) {
            // menu não possui submenus
            this.submenus = null;

            // pega webview telas definitivas
            WebviewData tmpWebview = dadosProg.webviews.get(idWebviewJSON);
            if (tmpWebview == null) {
                tmpWebview = new WebviewData(idWebviewJSON);
                dadosProg.webviews.put(idWebviewJSON, tmpWebview);
            }

            if (this.webview != null && this.webview.idWebview != tmpWebview.idWebview) {
                // se mudou o webview, coloca como novo webview
                this.novoWebview = tmpWebview;
                this.novoParamJS = objJSON.getString("paramJS");
            } else {
                // caso esteja atualizando mesmo webview
                this.webview = tmpWebview;
                this.paramJS = objJSON.getString("paramJS");

                this.novoWebview = null;
                this.novoParamJS = null;
            }

            // versaoMenu is refreshed only when the child is a leaf.
            this.versaoMenu = objJSON.getInteger("versaoMenu");

        } else {
            // menu sem webview
            this.webview = null;
            this.paramJS = null;
            this.novoWebview = null;
            this.novoParamJS = null;
        }
    }
    /**
     * A leaf writes its webview ids instead of children; nested menus are written recursively.
     */
    JsonObject gerarJSON() {
        JsonObject objJSON = new JsonObject();

        objJSON.put("idMenu", Integer.valueOf(idMenu));
        objJSON.put("nome", nome);
        objJSON.put("ordem", ordem);
        objJSON.put("versaoMin", versaoMin);
        objJSON.put("versaoMax", versaoMax);
        objJSON.put("versaoMenu", versaoMenu);

        if (this.webview != null) {
            // menu não possui submenus
            objJSON.put("idWebview", Integer.valueOf(this.webview.idWebview));
            objJSON.put("paramJS", this.paramJS);

            if (this.novoWebview != null) {
                objJSON.put("idNovoWebview", Integer.valueOf(this.novoWebview.idWebview));
                objJSON.put("novoParamJS", this.novoParamJS);
            }
        } else {
            // menu é pai
            int len = this.submenus != null ? this.submenus.size() : 0;
            // A null or empty container emits no submenus key, so loadJSON reads it back as null.
            // Children come out in ascending id order, because SparseArray keeps its keys sorted.
            if (len > 0) {
                JsonArray submenusJSON = new JsonArray();

                for (int i=0; i<len; i++) {
                    MenuProgData submenu = this.submenus.valueAt(i);

                    submenusJSON.put(submenu.gerarJSON());
                }

                objJSON.put("submenus", submenusJSON);
            }
        }

        return objJSON;
    }

    /**
     * Resolves only the definitive webview, never novoWebview; parent menus give null.
     */
    public String getCompleteWebviewPath(Context ctx) {
        if (webview == null)
            return null;

        return webview.getCompleteWebviewPath(ctx);
    }

}
