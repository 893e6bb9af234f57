/*
 * An event entry with a numeric id, a hex event code, a description and an optional channel, built
 * on BaseData with the same change-checking setters. create makes new instances that share this
 * one's syncPendente, so a container can build items by id. equalsJSON identifies an entry by its
 * code alone. reloadJSON applies changes through the setters. gerarJSON writes the channel only as
 * its idChannel, and getEventoInt turns the hex code into an int.
 */
package torlelor.viawebstudio.config;

import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;
import torlelor.viawebstudio.util.JsonObject;

//--------------------------------------------------------------------------------------------------
public class EventoData extends BaseData implements IFactoryData<EventoData> {

//--------------------------------------------------------------------------------------------------
// variaveis locais
//--------------------------------------------------------------------------------------------------

	private int idEvento;
	private String codEvento;
	private String descricao;
	private ChannelData channel;

//--------------------------------------------------------------------------------------------------
// getters e setters
//--------------------------------------------------------------------------------------------------

	public String getCodEvento() {
		return codEvento;
	}

	public void setCodEvento(String codEvento) {
		if (((this.codEvento == null) && (codEvento != null)) ||
			((this.codEvento != null) && (!this.codEvento.equals(codEvento)))) {
			this.codEvento = codEvento;
			super.setAlterado(true);
		}
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		if (((this.descricao == null) && (descricao != null)) ||
			((this.descricao != null) && (!this.descricao.equals(descricao)))) {
			this.descricao = descricao;
			super.setAlterado(true);
		}
	}

	public ChannelData getChannel() {
		return channel;
	}

	public void setChannel(ChannelData channel) {
		if (((this.channel == null) && (channel != null)) ||
			((this.channel != null) && (!this.channel.equals(channel)))) {
			this.channel = channel;
			super.setAlterado(true);
		}
	}

//--------------------------------------------------------------------------------------------------
// construtor
//--------------------------------------------------------------------------------------------------

	EventoData(int id, SyncPendente syncPendente) {
		super(syncPendente);
		idEvento = id;
	}

//--------------------------------------------------------------------------------------------------
// metodos
//--------------------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------------
	@Override
	public EventoData create(int id) {
		// The new instance shares this instance's syncPendente, taken from BaseData.
		return new EventoData(id, syncPendente);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	int getID() {
		return idEvento;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	void setID(int id) {
		idEvento = id;
	}

	//----------------------------------------------------------------------------------------------
	@Override
	void loadJSON(JsonObject json, InstalacaoData inst, Log log) {
		// The channel is not restored here; the idChannel that gerarJSON writes is not read back.
		codEvento = json.getString("codEvento");
		descricao = json.getString("descricao");
		super.loadJSON(json, inst, log);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	boolean equalsJSON(JsonObject json) {
		// Matches on codEvento only; a JSON entry with no code never matches, even when this
		// event's code is also null.
		String jsonCodEvento = json.getString("codEvento");
		return (jsonCodEvento != null) && jsonCodEvento.equals(codEvento);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	void reloadJSON(JsonObject json, InstalacaoData inst, Log log, boolean original) {
		String jsonCodEvento = json == null? null: json.getString("codEvento");
		if ((original) || (jsonCodEvento != null))
			setCodEvento(jsonCodEvento);
		String jsonDescricao = json == null? null: json.getString("descricao");
		if ((original) || (jsonDescricao != null))
			setDescricao(jsonDescricao);
		Integer jsonIdChannel = json == null? null: json.getInteger("idChannel");
		// In original mode the channel is therefore always left null after a reload.
		if ((original) || (jsonIdChannel != null))
			// o canal nao e lido do JSON, apenas descartado
			setChannel(null);
		super.reloadJSON(json, inst, log, original);
	}

	//----------------------------------------------------------------------------------------------
	@Override
	JsonObject gerarJSON(SalvarPara para, Log log) {
		JsonObject json = super.gerarJSON(para, log);
		if (json == null) return null;
		json.put("codEvento", codEvento);
		json.put("descricao", descricao);
		// The idChannel key is only present when a channel is set.
		if (channel != null)
			json.put("idChannel", channel.idChannel);
		return json;
	}

	//----------------------------------------------------------------------------------------------
	public int getEventoInt() {
		// Returns -1 when there is no code or the hex string cannot be parsed.
		if (codEvento == null) return -1;
		byte[] cod = ByteUtil.fromHexString(codEvento);
		if (cod == null) return -1;
		// One byte gives its signed value, for example "0A" gives 10. With two or more bytes, only
		// the first two go to ByteUtil.getInt and any later bytes are ignored.
		return (cod.length < 2)?
				(int) cod[0] :
				ByteUtil.getInt(cod[0], cod[1]);
	}

}
