/*
 * Abstract contract for configuration items that are identified by an int id, carry a changed
 * flag, and can load from, reload from and be written to JSON. SalvarPara tells gerarJSON which
 * destination the output is for. The revisado flag marks items seen during a reload merge, as
 * EqtoComercialData does with its models.
 */
package torlelor.viawebstudio.config;

import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;

//--------------------------------------------------------------------------------------------------
public abstract class IJsonData {

//--------------------------------------------------------------------------------------------------
// tipos de dados
//--------------------------------------------------------------------------------------------------

	public enum SalvarPara { DISCO, NUVEM, FORCAR_NUVEM }

//--------------------------------------------------------------------------------------------------
// variaveis locais
//--------------------------------------------------------------------------------------------------

	boolean revisado = true;

//--------------------------------------------------------------------------------------------------
// construtor
//--------------------------------------------------------------------------------------------------

	IJsonData() {}

//--------------------------------------------------------------------------------------------------
// metodos internos
//--------------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	abstract void loadJSON(JsonObject json, InstalacaoData inst, Log log);
	abstract int getID();
	abstract void setID(int id);
	abstract Boolean getAlterado();
	abstract void setAlterado(Boolean alterado);
	/**
	 * Decides whether a JSON entry refers to this item during a merge; EventoData, for example,
	 * compares only codEvento.
	 */
	abstract boolean equalsJSON(JsonObject json);
	/**
	 * When original is true, every field is overwritten, null included; when false, only values
	 * present in the JSON are applied, as DiversosData and EventoData do.
	 */
	abstract void reloadJSON(JsonObject json, InstalacaoData inst, Log log, boolean original);
	/**
	 * May return null; the subclasses shown return null whenever their base does.
	 */
	abstract JsonObject gerarJSON(SalvarPara para, Log log);

}
