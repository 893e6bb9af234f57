/*
 * Keeps a versioned collection of data items keyed by ID, and reads it from and writes it to JSON
 * for disk storage and for server sync. Items live in a SparseArray keyed by their ID. Items
 * created locally get negative provisional IDs from proximoId, while minId and maxId track the
 * smallest and largest absolute ID present. loadJSON restores a disk save, and reloadJSON merges a
 * newer payload and, for remote payloads, drops unmatched items. gerarJSON writes the items out,
 * and salvarVersoesConfig applies the server's confirmed version and swaps provisional IDs for
 * server IDs through the de-para list.
 */
package torlelor.viawebstudio.config;

import android.util.SparseArray;

import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonArray;
import torlelor.viawebstudio.util.JsonObject;

/**
 * T handles its own JSON and is also a factory for new instances of itself; an item's getID is its
 * key in the array, so an ID change must go through trocarID to keep the key in step.
 */
public class VersionadoArray<T extends IJsonData & IFactoryData<T>>
{
    /**
     * Created lazily on the first add; while it is null, size gives 0, getID and valueAtIndex give
     * null and indexOf gives -1.
     */
    private SparseArray<T> array;

    /**
     * Prototype item, used here only to call create(id) when obterCriar needs a new entry.
     */
    private T dataFactory;
    /**
     * Version last loaded, reloaded or confirmed by the server; it is written to disk and into the
     * config check payload.
     */
    Integer  versao;

    /**
     * proximoId is always negative and sits one below the negated largest absolute ID added since
     * construction or the last removeAll; e.g. after adding IDs 5 and -2 it is -6. minId and maxId
     * hold absolute values and use -1 for none.
     */
    private int proximoId, minId, maxId;
    /**
     * Null means no cap; otherwise a disk save keeps only the last qtdeMaxima entries in key
     * order.
     */
    private Integer qtdeMaxima;
    /**
     * JSON key names; with idCampoJson null, items are matched and keyed without JSON IDs, and
     * with deParaCampoJson null no ID swap is read.
     */
    private final String versaoCampoJson, arrayCampoJson, removidoCampoJson, todosCampoJson, idCampoJson, deParaCampoJson;

    /**
     * Tri-state: true after a public remove(T), null after a reload or a confirmed version; when
     * true, a cloud save asks the server to replace the whole list.
     */
    private Boolean removido; // Enviado para limpar a lista inteira no Reload

    // Sem qtdeMaxima, nao ha limite de itens ao salvar pro DISCO
    public VersionadoArray(T dataFactory, final String versaoCampoJson, final String arrayCampoJson, final String removidoCampoJson,
                           final String todosCampoJson, final String idCampoJson, final String deParaCampoJson)
    {
        this.dataFactory = dataFactory;
        // All three start at -1, so the first provisional ID is -1 and the bounds report no items.
        proximoId = minId = maxId = -1;
        this.versaoCampoJson   = versaoCampoJson;
        this.arrayCampoJson    = arrayCampoJson;
        this.removidoCampoJson = removidoCampoJson;
        this.todosCampoJson    = todosCampoJson;
        this.idCampoJson       = idCampoJson;
        this.deParaCampoJson   = deParaCampoJson;
    }

    void setQtdeMaxima(final int qtdeMaxima)
    {
        this.qtdeMaxima = qtdeMaxima;
    }

    /**
     * Restores a disk save: each object becomes the item under its JSON ID, or under the next
     * provisional ID when the ID is absent or no ID key is set; an existing item with that ID is
     * reused and loaded over.
     */
    void loadJSON(final JsonObject json, final InstalacaoData instalacao, final Log debug)
    {
        versao = json.getInteger(versaoCampoJson);

        Integer novoID;
        JsonArray jArray = json.getArray(arrayCampoJson);
        if (jArray != null)
        {
            JsonObject jObject;
            final int tamanho = jArray.length();
            for (int i = 0; i < tamanho; i++)
            {
                if ((jObject = jArray.getObjectAt(i)) != null)
                {
                    novoID = null;
                    if (idCampoJson != null) novoID = jObject.getInteger(idCampoJson);
                    // Example: on an empty collection proximoId is -1, so the first ID-less object
                    // becomes item -1 and proximoId moves to -2.
                    if (novoID == null) novoID = proximoId;
                    this.obterCriar(novoID).loadJSON(jObject, instalacao, debug);
                }
            }
        }

        // Restoring the flag keeps a pending whole-list replace that was written before the save.
        removido = json.getBoolean(removidoCampoJson);
    }

    /**
     * Merges a newer payload and returns false only when the JSON or its version is missing. Each
     * object is matched by ID, then, for local payloads or ID-less collections, by equalsJSON;
     * matches are reloaded in place, others are created. With remote true, items no object matched
     * are removed afterwards, and a missing array drops the whole collection.
     */
    boolean reloadJSON(final JsonObject json, final InstalacaoData instalacao, final Log debug, final boolean remote)
    {
        if (json == null) return false;
        Integer v = json.getInteger(versaoCampoJson);
        if (v == null) return false;
        versao = v;

        Integer idJsonObject;
        int qtdeLocal;
        IJsonData objetoReload;

        JsonArray jArray = json.getArray(arrayCampoJson);
        if (jArray != null)
        {
            // Limpar a marcacao de item revisado do array local
            if (array != null)
            {
                // Clearing every mark first lets the remote cleanup below remove exactly the items
                // this pass did not match.
                for (int i = array.size() - 1; i >= 0; i--)
                {
                    array.valueAt(i).revisado = false;
                }
            }

            final int size = jArray.length();

            for (int i = size - 1; i >= 0; i--)
            {
                objetoReload   = null;

                final JsonObject jsonObject = jArray.getObjectAt(i);

                idJsonObject = null;
                if (jsonObject != null && idCampoJson != null)
                {
                    idJsonObject = jsonObject.getInteger(idCampoJson);
                }

                // When an ID key is configured, objects without an ID are skipped; with no ID key
                // every non-null object is processed.
                if (jsonObject != null && (idJsonObject != null || idCampoJson == null))
                {
                    if (array != null && idJsonObject != null)
                    {
                        // Procurar por ID local
                        objetoReload = array.get(idJsonObject);
                    }

                    // For a remote payload with IDs, an unknown ID is taken as a new server item,
                    // so no match by content is tried.
                    if (objetoReload == null && array != null && ((remote == false) || (idCampoJson == null)))
                    {
                        // Procurar por propriedades internas
                        qtdeLocal = array.size();
                        // Scans from the last entry down and stops at the first item whose
                        // equalsJSON accepts the object, leaving objetoReload null if none does.
                        for (int j = qtdeLocal - 1; j >= 0; j--)
                        {
                            objetoReload = array.valueAt(j);
                            if (objetoReload.equalsJSON(jsonObject))
                            {
                                break;
                            }
                            objetoReload = null;
                        }
                    }

                    if (objetoReload != null)
                    {
                        objetoReload.reloadJSON(jsonObject, instalacao, debug, remote);
                    }
                    else
                    {
                        // Nao encontrou um item equivalente
                        if (idJsonObject != null)
                        {
                            objetoReload = obterCriar(idJsonObject);
                        }
                        else
                        {
                            // Criar com novo ID provisorio (negativo)
                            objetoReload = criarNovo();
                        }
                        // New items get a full loadJSON rather than reloadJSON, as in the disk
                        // load path.
                        objetoReload.loadJSON(jsonObject, instalacao, debug);
                    }

                    // Marcar o item como revisado, para nao ser removido abaixo
                    objetoReload.revisado = true;
                }
            }

            // DELETAR apenas os que sobraram (Quando estava recebendo carga do servidor)
            if (array != null && remote == true)
            {
                // Walking backwards keeps the indices still to visit valid while entries are
                // removed; the private remove(int) leaves removido and alterado untouched.
                for (int i = array.size() - 1; i >= 0; i--)
                {
                    objetoReload = array.valueAt(i);
                    if (objetoReload.revisado == false)
                    {
                        remove(objetoReload.getID());
                    }
                }
            }
        }
        else if (remote == true)
        {
            // No JSON recebido do Servidor nao veio o array, entao deletar todos (Sera destruido)
            array = null;
            // proximoId is left as is, so later provisional IDs continue below those already
            // handed out.
            minId = maxId = -1;
        }

        // A completed reload clears any pending whole-list replace.
        removido = null;
        return true; // Sempre processou
    }

    /**
     * Inserts the item under its current ID and updates the bookkeeping from the absolute ID.
     * Example: with proximoId -1 on an empty collection, adding ID 7 sets proximoId to -8 and
     * minId and maxId to 7.
     */
    void add(final T data)
    {
        if (array == null)
        {
            array = new SparseArray<>();
        }

        final int id = data.getID();

        // Re-adding the same instance does nothing; a different instance under the same ID
        // replaces the old one.
        if (array.get(id) == data) return;

        array.put(id, data);

        int idPositivo = Math.abs(id);

        if (idPositivo >= -proximoId)
        {
            proximoId = -idPositivo - 1;
        }

        if (minId == -1 || idPositivo < minId)
        {
            minId = idPositivo;
        }

        if (maxId == -1 || idPositivo > maxId)
        {
            maxId = idPositivo;
        }
    }

    /**
     * Returns the item for id, creating it through the prototype and registering it when absent,
     * so repeated calls with one id return the same instance.
     */
    public T obterCriar(final int id)
    {
        T data = null;

        if (array != null)
        {
            data = array.get(id);
        }

        if (data == null)
        {
            data = dataFactory.create(id);
            add(data);
        }

        return data;
    }

    /**
     * Each call uses the current proximoId, and add then lowers it by one, so on an empty
     * collection successive calls give -1, -2, -3.
     */
    public T criarNovo()
    {
        return obterCriar(proximoId);
    }

    public int size()
    {
        return (array != null) ? array.size() : 0;
    }

    public int getMinId()
    {
        return minId;
    }

    public int getMaxId()
    {
        return maxId;
    }

    public T getID(final int id)
    {
        return (array != null) ? array.get(id) : null;
    }

    public T valueAtIndex(final int indice)
    {
        // Positions follow ascending key order, so negative provisional IDs come before server
        // IDs.
        return (array != null && indice < array.size()) ? array.valueAt(indice) : null;
    }

    public int indexOf(final T data)
    {
        return (array != null && data != null) ? array.indexOfKey(data.getID()) : -1;
    }

    /**
     * Besides dropping the entry, sets removido so the next cloud save sends the whole-list flag,
     * and marks the item altered so the change is saved.
     */
    public void remove(final T data)
    {
        if (array == null) return;

        remove(data.getID());

        // Marcar versionado em array, para dizer que situacao como um todo foi alterada
        removido = true;

        // Necessario para salvar as alteracoes no controle de altertacoes
        data.setAlterado(true);
    }

    private void remove(final int id)
    {
        if (array == null) return;

        array.remove(id);

        int idPositivo = Math.abs(id);

        // Bounds are rescanned only when the removed absolute ID was one of them, e.g. removing 9
        // from {3, 9} leaves both at 3; proximoId is not touched.
        if (minId == idPositivo || maxId == idPositivo)
        {
            // O item removido era MinID ou MaxID, entao tem que recalcular
            minId = maxId = -1;
            int size = array.size();
            for (int i = 0; i < size; i++)
            {
                idPositivo = Math.abs(array.valueAt(i).getID());

                if (minId == -1 || idPositivo < minId) minId = idPositivo;
                if (maxId == -1 || idPositivo > maxId) maxId = idPositivo;
            }
        }
    }

    /**
     * Looks the item up by its old ID; a missing ID is only logged.
     */
    private void trocarID(final int id, final int novoID, final Log debug)
    {
        if (array == null) return;
        T data = array.get(id);

        if (data == null)
        {
            debug.write("Item *Data de ID %d nao existe no array para trocar ID para %d", id, novoID);
            return;
        }

        trocarID(data, novoID);
    }

    /**
     * Drops the old key, changes the ID, and add registers the item again, updating the bounds and
     * proximoId; any other item already under novoID is replaced.
     */
    public void trocarID(final T data, final int novoID)
    {
        remove(data.getID());
        data.setID(novoID);
        add(data);
    }

    void gerarJSON(final JsonObject json, IJsonData.SalvarPara salvarPara, final Log debug)
    {
        // Deletar o Array todo do Servidor
        if (salvarPara == IJsonData.SalvarPara.NUVEM && removido != null && removido)
        {
            salvarPara = IJsonData.SalvarPara.FORCAR_NUVEM;
            json.put(todosCampoJson, 1);
        }

        if (array != null)
        {
            final JsonArray jArray = new JsonArray();

            T data;

            final int tamanhoArray = array.size();
            int i, indiceInicial = 0;

            // Limitar quantidade de itens para salvar em disco
            if (salvarPara == IJsonData.SalvarPara.DISCO)
            {
                // Example: 10 entries with qtdeMaxima 6 give indiceInicial 4, so indices 4 to 9,
                // the highest keys, are written.
                if (qtdeMaxima != null && tamanhoArray > qtdeMaxima)
                {
                    indiceInicial = tamanhoArray - qtdeMaxima;
                }
            }

            // Negative keys sit at the low indices, so this pass writes new items from the one
            // nearest zero downward, e.g. -1 before -5.
            for (i = tamanhoArray - 1; i >= indiceInicial; i--)
            {
                data = array.valueAt(i);
                if (data.getID() < 0) // Registros novos
                {
                    final JsonObject jObject = data.gerarJSON(salvarPara, debug);
                    if (jObject != null) jArray.put(jObject);
                }
            }

            i = indiceInicial;
            while (i < tamanhoArray)
            {
                data = array.valueAt(i++);
                if (data.getID() >= 0) // Registros recarregados do servidor
                {
                    final JsonObject jObject = data.gerarJSON(salvarPara, debug);
                    if (jObject != null) jArray.put(jObject);
                }
            }

            // Se for array vazio, nao atribuir ao JSON
            if (jArray.length() > 0)
            {
                json.put(arrayCampoJson, jArray);
            }
        }

        // Para salvar em Disco, guardar tambem a versao e a marcacao de removido
        if (salvarPara == IJsonData.SalvarPara.DISCO)
        {
            // Version and removed flag are written only to disk; a cloud save sends neither.
            json.put(versaoCampoJson, versao);
            json.put(removidoCampoJson, removido);
        }
    }

    void gerarVerificacaoConfig(final JsonObject json)
    {
        json.put(versaoCampoJson, versao);
    }

    /**
     * Applies the server's reply to a save: a version in it is adopted, removido is cleared and
     * every item's alterado is reset to null. Then each de/para pair re-keys the local item from
     * ID de to ID para; pairs missing a value, or whose item is absent, are only logged.
     */
    void salvarVersoesConfig(final JsonObject json, final Log debug)
    {
        Integer novaVersao = json.getInteger(versaoCampoJson);
        if (novaVersao != null)
        {
            versao = novaVersao;
            removido = null;

            // Marcar que os itens do array local nao tem mais alteracoes pendentes
            if (array != null)
            {
                for (int i = array.size() - 1; i >= 0; i--)
                {
                    array.valueAt(i).setAlterado(null);
                }
            }
        }

        if (deParaCampoJson == null) return;

        JsonArray jArray = json.getArray(deParaCampoJson);
        if (jArray == null) return;

        if (array == null)
        {
            debug.write("De-Para reportado, mas array de dados locais é null! %s", deParaCampoJson);
            return;
        }

        final int tamanho = jArray.length();
        JsonObject deParaItem;
        Integer de, para;

        for (int i = 0; i < tamanho; i++)
        {
            if ((deParaItem = jArray.getObjectAt(i)) != null)
            {
                de   = deParaItem.getInteger("de");
                para = deParaItem.getInteger("para");
                if (de != null && para != null)
                {
                    trocarID(de, para, debug);
                }
                else
                {
                    debug.write("De-Para reportado, mas falta De ou Para! %s", json.toString());
                }
            }
        }
    }

    /**
     * Also resets proximoId and the bounds to -1, so provisional IDs restart at -1; versao and
     * removido are kept.
     */
    public void removeAll()
    {
        if (array == null) return;

        array.clear();
        proximoId = minId = maxId = -1;
    }
}
