/*
 * Keeps the configuration of one alarm installation, keyed by `user`. Equipment fields have
 * setters that flag the object as altered only when the value really changes. Versioned arrays
 * hold users, partitions, zones, events and messages. `loadJSON` restores the state that
 * `gerarJSON` writes for `DISCO`. `reloadJSON` applies a later payload, either overwriting local
 * values or merging into them. `gerarVerificacaoConfig` and `salvarVersoesConfig` exchange version
 * numbers. The `syncPendente` passed to the constructor is shared with every array item prototype
 * and with the lazily created `diversos`.
 */
package torlelor.viawebstudio.config;

import android.util.SparseArray;

import torlelor.viawebstudio.comunicacao.Reachability;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonArray;
import torlelor.viawebstudio.util.JsonObject;
import torlelor.viawebstudio.viaweb.FonteStatus;
import torlelor.viawebstudio.viaweb.ParticaoStatus;
import torlelor.viawebstudio.viaweb.PerifericoData;
import torlelor.viawebstudio.viaweb.SaidaStatus;
import torlelor.viawebstudio.viaweb.ZonaStatus;

public abstract class BaseInstalacaoData extends BaseIPData {
	/**
	 * A null value stands for `ATIVADO`: the constructor stores only other states, `getAtivo` maps
	 * null back, and `gerarJSON` writes the key only for other states.
	 */
	private InstalacaoAtivo ativo;
	public String user;
	/**
	 * When true, `reloadJSON` only fills local fields that are null instead of overwriting them.
	 * `loadJSON` sets it from the mere presence of the key, and `gerarJSON` writes the key only
	 * when the flag is true.
	 */
	public boolean permitirMergeInicial;
	private String nomeEqto;
	private Boolean protocoloNovo;
	private Integer qtdeUsuarios;
	private Integer qtdeZonas;
	private Integer qtdePGMs;
	private Integer qtdeSirenes;
	/**
	 * Unlike the other counts, this has no change-tracking setter. It is read from and written to
	 * the outer JSON object, not the nested "instalacao" one.
	 */
	public Integer qtdeParticoes;
	public Boolean alarmenetOnline;
	public Long alarmenetData;
	public Long dataUltimoComandoAlarmenet;
	public Long dataUltimaCargaPerifericos;
	public Boolean temSuporteAno;
	public VersionadoArray<UsuarioData> usuarios;
	public VersionadoArray<ZonaData> zonas;
	public VersionadoArray<ParticaoData> particoes;
	public VersionadoArray<EventoData> eventos;

	/**
	 * Created with a cap of 30 items. Within this class it takes part only in
	 * `gerarVerificacaoConfig`, not in load, reload or save.
	 */
	public VersionadoArray<MensagemData> mensagens;
	public VersionadoArray<MensagemData> mensagensLocais;

	public SparseArray<ZonaStatus> zonasStatus;
	public SparseArray<SaidaStatus> saidasStatus;
	public SparseArray<ParticaoStatus> particoesStatus;
	public SparseArray<FonteStatus> fontesStatus;
	/**
	 * Keyed by each peripheral's `endereco`; it stays null until a non-empty "perifericos" array
	 * is loaded.
	 */
	public SparseArray<PerifericoData> perifericos;
	public Integer nivelSinal;
	public Integer driftDiaSemana;
	public Long driftHorario;
	/**
	 * Both version numbers are read in `loadJSON`, replaced by `reloadJSON` and
	 * `salvarVersoesConfig`, and sent by `gerarVerificacaoConfig`.
	 */
	Integer versaoInstalacao;
	Integer versaoDiversos;
	public AppException syncError;
	public DiversosData diversos;
	/**
	 * A pending state change. When it is set, `gerarVerificacaoConfig` reports it instead of
	 * `ativo`; every `reloadJSON` clears it.
	 */
	private InstalacaoAtivo changeAtivo;

	public InstalacaoAtivo getAtivo() {
		return ativo == null ? InstalacaoAtivo.ATIVADO : ativo;
	}

	public InstalacaoAtivo getChangeAtivo() {
		return changeAtivo;
	}

	public void setChangeAtivo(InstalacaoAtivo newAtivo) {
		// Null-safe inequality test, so repeating the current value does nothing. Sync is flagged
		// only when the new value is non-null; clearing it to null does not request a sync.
		if(changeAtivo == null && newAtivo != null || changeAtivo != null && !changeAtivo.equals(newAtivo)) {
			changeAtivo = newAtivo;
			if(changeAtivo != null && syncPendente != null)
				syncPendente.marcarSincronizacaoPendente();
		}
	}

	public String getNomeEqto() {
		return nomeEqto;
	}

	public void setNomeEqto(String nomeEqto) {
		// Same null-safe change test as the setters below it. Only a real change marks the object
		// altered, so `reloadJSON` can call these setters freely.
		if(this.nomeEqto == null && nomeEqto != null || this.nomeEqto != null && !this.nomeEqto.equals(nomeEqto)) {
			this.nomeEqto = nomeEqto;
			super.setAlterado(true);
		}
	}

	public Boolean getProtocoloNovo() {
		return protocoloNovo;
	}

	public void setProtocoloNovo(Boolean protocoloNovo) {
		if(this.protocoloNovo == null && protocoloNovo != null || this.protocoloNovo != null && !this.protocoloNovo.equals(protocoloNovo)) {
			this.protocoloNovo = protocoloNovo;
			super.setAlterado(true);
		}
	}

	public Integer getQtdeUsuarios() {
		return qtdeUsuarios;
	}

	public void setQtdeUsuarios(Integer qtdeUsuarios) {
		if(this.qtdeUsuarios == null && qtdeUsuarios != null || this.qtdeUsuarios != null && !this.qtdeUsuarios.equals(qtdeUsuarios)) {
			this.qtdeUsuarios = qtdeUsuarios;
			super.setAlterado(true);
		}
	}

	public Integer getQtdeZonas() {
		return qtdeZonas;
	}

	public void setQtdeZonas(Integer qtdeZonas) {
		if(this.qtdeZonas == null && qtdeZonas != null || this.qtdeZonas != null && !this.qtdeZonas.equals(qtdeZonas)) {
			this.qtdeZonas = qtdeZonas;
			super.setAlterado(true);
		}
	}

	public Integer getQtdePGMs() {
		return qtdePGMs;
	}

	public void setQtdePGMs(Integer qtdePGMs) {
		if(this.qtdePGMs == null && qtdePGMs != null || this.qtdePGMs != null && !this.qtdePGMs.equals(qtdePGMs)) {
			this.qtdePGMs = qtdePGMs;
			super.setAlterado(true);
		}
	}

	public Integer getQtdeSirenes() {
		return qtdeSirenes;
	}

	public void setQtdeSirenes(Integer qtdeSirenes) {
		if(this.qtdeSirenes == null && qtdeSirenes != null || this.qtdeSirenes != null && !this.qtdeSirenes.equals(qtdeSirenes)) {
			this.qtdeSirenes = qtdeSirenes;
			super.setAlterado(true);
		}
	}

	@Override
	public String getEnderecoExt() {
		// Falls back to a host name derived from the serial number. For example, serial "123"
		// gives "n123.devices.example". Because `getNumSerie` returns null here, the fallback
		// applies only where a subclass supplies a serial.
		String enderecoExt = super.getEnderecoExt();
		if(enderecoExt == null) {
			String numSerie = getNumSerie();
			if (numSerie != null) {
				enderecoExt = "n" + numSerie + ".devices.example";
			}
		}
		return enderecoExt;
	}

	/**
	 * Each `VersionadoArray` gets a prototype item with id 0 plus the JSON key names it uses.
	 * `eventos` passes null where the others name an item key.
	 */
	BaseInstalacaoData(String usuario, InstalacaoAtivo novoAtivo, SyncPendente syncPendente) {
		super(false, syncPendente);
		user = usuario;
		if(novoAtivo != InstalacaoAtivo.ATIVADO)
			ativo = novoAtivo;
		permitirMergeInicial = false;
		usuarios = new VersionadoArray<>(new UsuarioData(0, syncPendente), "versaoUsuario",
				"usuarios", "removidoUsuarios", "todosUsuarios", "usuario", null);
		particoes = new VersionadoArray<>(new ParticaoData(0, syncPendente), "versaoParticao",
				"particoes", "removidoParticoes", "todasParticoes", "particao", null);
		zonas = new VersionadoArray<>(new ZonaData(0, syncPendente), "versaoZona",
				"zonas", "removidoZonas", "todasZonas", "zona", null);
		eventos = new VersionadoArray<>(new EventoData(0, syncPendente), "versaoEvento",
				"eventos", "removidoEventos", "todosEventos", null, null);
		mensagens = new VersionadoArray<>(new MensagemData(0, syncPendente), "versaoMensagem",
				"mensagens", "removidoMensagens", "todasMensagens", "idMensagem", null);
		mensagens.setQtdeMaxima(30);
		nivelSinal = null;
	}

	@Override
	public int hashCode() {
		// Hashes only `user`, matching `equalsJSON`, which identifies an installation by its
		// "user" key; `user` must be non-null here.
		return user.hashCode();
	}

	@Override
	void loadJSON(JsonObject JSONobject, InstalacaoData instalacao, Log applog) {
		// An absent "ativo" or "changeAtivo" key leaves the value set by the constructor.
		Integer rawAtivo = JSONobject.getInteger("ativo");
		if(rawAtivo != null)
			ativo = InstalacaoAtivo.rawValue(rawAtivo);
		Integer rawChangeAtivo = JSONobject.getInteger("changeAtivo");
		if(rawChangeAtivo != null)
			changeAtivo = InstalacaoAtivo.rawValue(rawChangeAtivo);
		Boolean boolMergeInicial = JSONobject.getBoolean("permitirMergeInicial");
		// Any Boolean present, even false, enables the merge mode.
		permitirMergeInicial = boolMergeInicial != null;
		alarmenetOnline = JSONobject.getBoolean("alarmenetOnline");
		alarmenetData = JSONobject.getLong("alarmenetData");
		Boolean proprietario = null;
		versaoInstalacao = JSONobject.getInteger("versaoInstalacao");
		JsonObject JSONinstalacao = JSONobject.getObject("instalacao");
		// Fields are assigned directly, bypassing the setters, so loading does not mark the object
		// altered. Without the nested object, the counts and base fields keep their current
		// values.
		if(JSONinstalacao != null) {
			nomeEqto = JSONinstalacao.getString("nomeEqto");
			protocoloNovo = JSONinstalacao.getBoolean("protocolo");
			qtdeUsuarios = JSONinstalacao.getInteger("qtdeUsuarios");
			qtdeZonas = JSONinstalacao.getInteger("qtdeZonas");
			qtdeParticoes = JSONobject.getInteger("qtdeParticoes");
			qtdePGMs = JSONinstalacao.getInteger("qtdePGMs");
			qtdeSirenes = JSONinstalacao.getInteger("qtdeSirenes");
			proprietario = JSONinstalacao.getBoolean("owner");
			dataUltimoComandoAlarmenet = JSONinstalacao.getLong("dataUltimoComandoAlarmenet");
			dataUltimaCargaPerifericos = JSONinstalacao.getLong("dataUltimaCargaPerifericos");
			// The base class reads its own fields from the nested object, not the outer one.
			super.loadJSON(JSONinstalacao, instalacao, applog);
		}
		versaoDiversos = JSONobject.getInteger("versaoDiversos");
		JsonObject JSONdiversos = JSONobject.getObject("diversos");
		if(JSONdiversos != null)
			obterCriarDiversos().loadJSON(JSONdiversos, instalacao, applog);
		// Runs after `diversos` has been loaded, so an "owner" flag overrides any loaded
		// permissions: true gives `PROPRIETARIO_SERVICE`, false gives `USUARIO_AVANCADO`.
		if(proprietario != null)
			obterCriarDiversos().setPermissoes(proprietario ? TipoPermissao.PROPRIETARIO_SERVICE : TipoPermissao.USUARIO_AVANCADO);
		usuarios.loadJSON(JSONobject, instalacao, applog);
		particoes.loadJSON(JSONobject, instalacao, applog);
		zonas.loadJSON(JSONobject, instalacao, applog);
		eventos.loadJSON(JSONobject, instalacao, applog);
		JsonArray JSONperifericos = JSONobject.getArray("perifericos");
		if(JSONperifericos != null) {
			int qtdePerifericos = JSONperifericos.length();
			// Entries that are not objects are skipped. An entry whose `endereco` repeats an
			// earlier one replaces it.
			if(qtdePerifericos > 0)
				perifericos = new SparseArray<>();
			for(int i = 0; i < qtdePerifericos; i++) {
				JsonObject JSONperiferico = JSONperifericos.getObjectAt(i);
				if(JSONperiferico == null)
					continue;
				PerifericoData periferico = new PerifericoData();
				periferico.loadJSON(JSONperiferico);
				perifericos.put(periferico.endereco, periferico);
			}
		}
	}

	@Override
	boolean equalsJSON(JsonObject JSONobject) {
		String userJSON = JSONobject.getString("user");
		return userJSON != null && userJSON.equals(user);
	}

	/**
	 * Returns whether anything changed. A null `JSONobject` is accepted: it clears `ativo`,
	 * `syncError` and the alarmenet fields, and skips every version block.
	 */
	boolean reloadJSON(JsonObject JSONobject, InstalacaoData instalacao, Log applog) {
		boolean alterar = true;
		Integer rawAtivo = JSONobject == null ? null : JSONobject.getInteger("ativo");
		boolean houveAlteracao = true;
		// Stored `ATIVADO` (null) with no incoming key means no change. Stored X with the same raw
		// value also means no change. Any later error, version block or array change still forces
		// true.
		if(rawAtivo != null) {
			if (this.ativo != null) {
				if (this.ativo.getValue() == rawAtivo) {
					houveAlteracao = false;
				}
			}
			this.ativo = InstalacaoAtivo.rawValue(rawAtivo);
		} else {
			houveAlteracao = this.ativo != null;
			this.ativo = null;
		}
		changeAtivo = null;
		JsonObject JSONerro = JSONobject == null ? null : JSONobject.getObject("erro");
		if(JSONerro != null) {
			syncError = new AppException(JSONerro);
			applog.write("Ao recarregar instalacao %s veio um erro: %s", user, JSONerro.getString("resposta"));
			houveAlteracao = true;
		} else
			syncError = null;
		alarmenetOnline = JSONobject == null ? null : JSONobject.getBoolean("alarmenetOnline");
		alarmenetData = JSONobject == null ? null : JSONobject.getLong("alarmenetData");
		// For example, with merge mode on, a local `nomeEqto` "A" and an incoming "B", "A` is
		// kept; an incoming value fills the field only while it is null locally.
		boolean sobrescrever = !permitirMergeInicial;
		Integer novaVersao = JSONobject == null ? null : JSONobject.getInteger("versaoInstalacao");
		// This block runs only when "versaoInstalacao" is present. A missing "instalacao" object
		// then yields null for each field, which clears it when overwriting.
		if(novaVersao != null) {
			versaoInstalacao = novaVersao;
			JsonObject JSONinstalacao = JSONobject.getObject("instalacao");
			String nomeEqto = JSONinstalacao == null ? null : JSONinstalacao.getString("nomeEqto");
			if (sobrescrever || this.nomeEqto == null)
				setNomeEqto(nomeEqto);
			Boolean protocoloNovo = JSONinstalacao == null ? null : JSONinstalacao.getBoolean("protocolo");
			if (sobrescrever || this.protocoloNovo == null)
				setProtocoloNovo(protocoloNovo);
			Integer qtdeUsuarios = JSONinstalacao == null ? null : JSONinstalacao.getInteger("qtdeUsuarios");
			if (sobrescrever || this.qtdeUsuarios == null)
				setQtdeUsuarios(qtdeUsuarios);
			Integer qtdeZonas = JSONinstalacao == null ? null : JSONinstalacao.getInteger("qtdeZonas");
			if (sobrescrever || this.qtdeZonas == null)
				setQtdeZonas(qtdeZonas);
			Integer qtdePGMs = JSONinstalacao == null ? null : JSONinstalacao.getInteger("qtdePGMs");
			if (sobrescrever || this.qtdePGMs == null)
				setQtdePGMs(qtdePGMs);
			Integer qtdeSirenes = JSONinstalacao == null ? null : JSONinstalacao.getInteger("qtdeSirenes");
			if (sobrescrever || this.qtdeSirenes == null)
				setQtdeSirenes(qtdeSirenes);
			super.reloadJSON(JSONinstalacao, instalacao, applog, sobrescrever);
			// The presence of a version counts as a change even if every field stayed the same.
			houveAlteracao = true;
		}
		Integer novaVersaoDiversos = JSONobject == null ? null : JSONobject.getInteger("versaoDiversos");
		if(novaVersaoDiversos != null) {
			versaoDiversos = novaVersaoDiversos;
			JsonObject JSONdiversos = JSONobject.getObject("diversos");
			// Without a "diversos" object, the existing data is dropped only when overwriting; in
			// merge mode it is kept.
			if(JSONdiversos != null)
				obterCriarDiversos().reloadJSON(JSONdiversos, instalacao, applog, sobrescrever);
			else if(sobrescrever)
				diversos = null;
			houveAlteracao = true;
		}
		// `alterar` stays true, so a change reported by any array makes the result true. Each
		// array is reloaded whatever the earlier results were.
		if(usuarios.reloadJSON(JSONobject, instalacao, applog, sobrescrever))
			houveAlteracao = alterar;
		if(particoes.reloadJSON(JSONobject, instalacao, applog, sobrescrever))
			houveAlteracao = alterar;
		if(zonas.reloadJSON(JSONobject, instalacao, applog, sobrescrever))
			houveAlteracao = alterar;
		if(eventos.reloadJSON(JSONobject, instalacao, applog, sobrescrever))
			houveAlteracao = alterar;
		return houveAlteracao;
	}

	@Override
	JsonObject gerarJSON(IJsonData.SalvarPara salvarPara, Log applog) {
		// Deactivated installations are written only to disk; for every other target they produce
		// null.
		if(salvarPara != IJsonData.SalvarPara.DISCO && ativo == InstalacaoAtivo.DESATIVADO)
			return null;
		JsonObject JSONobject;
		JSONobject = new JsonObject();
		JsonObject JSONinstalacao;
		// The base class may return null, in which case no "instalacao" key is written.
		JSONinstalacao = super.gerarJSON(salvarPara, applog);
		if (JSONinstalacao != null) {
			JSONinstalacao.put("nomeEqto", nomeEqto);
			JSONinstalacao.put("protocolo", protocoloNovo);
			JSONinstalacao.put("qtdeUsuarios", qtdeUsuarios);
			JSONinstalacao.put("qtdeZonas", qtdeZonas);
			JSONinstalacao.put("qtdePGMs", qtdePGMs);
			JSONinstalacao.put("qtdeSirenes", qtdeSirenes);
			if(salvarPara == IJsonData.SalvarPara.DISCO) {
				JSONinstalacao.put("dataUltimoComandoAlarmenet", dataUltimoComandoAlarmenet);
				JSONinstalacao.put("dataUltimaCargaPerifericos", dataUltimaCargaPerifericos);
			}
			JSONobject.put("instalacao", JSONinstalacao);
		}
		if(diversos != null)
			JSONobject.put("diversos", diversos.gerarJSON(salvarPara, applog));
		gerarJSONArrays(JSONobject, salvarPara, applog);
		// This check must come before "user" is added below, otherwise the object would never be
		// empty.
		if(salvarPara == IJsonData.SalvarPara.NUVEM && JSONobject.length() == 0)
			return null;
		// Local-only state: activation, the pending change, merge mode and peripherals are kept on
		// disk but not sent elsewhere.
		if(salvarPara == IJsonData.SalvarPara.DISCO) {
			InstalacaoAtivo ativoAtual = getAtivo();
			if(ativoAtual != InstalacaoAtivo.ATIVADO)
				JSONobject.put("ativo", ativoAtual.getValue());
			if(changeAtivo != null)
				JSONobject.put("changeAtivo", changeAtivo.getValue());
			if(permitirMergeInicial)
				JSONobject.put("permitirMergeInicial", true);
			JSONobject.put("qtdeParticoes", qtdeParticoes);
			JSONobject.put("versaoInstalacao", versaoInstalacao);
			JSONobject.put("versaoDiversos", versaoDiversos);
			JsonArray JSONperifericos = new JsonArray();
			int qtdePerifericos = perifericos == null ? 0 : perifericos.size();
			// `SparseArray` iterates in ascending key order, so peripherals are written sorted by
			// `endereco`.
			for(int i = 0; i < qtdePerifericos; i++)
				JSONperifericos.put(perifericos.valueAt(i).gerarJSON());
			if(JSONperifericos.length() > 0)
				JSONobject.put("perifericos", JSONperifericos);
		}
		JSONobject.put("user", user);
		return JSONobject;
	}

	/**
	 * Adds the arrays' entries directly into the given object. `mensagens` is not included here.
	 */
	void gerarJSONArrays(JsonObject JSONobject, IJsonData.SalvarPara salvarPara, Log applog) {
		usuarios.gerarJSON(JSONobject, salvarPara, applog);
		particoes.gerarJSON(JSONobject, salvarPara, applog);
		zonas.gerarJSON(JSONobject, salvarPara, applog);
		eventos.gerarJSON(JSONobject, salvarPara, applog);
	}

	/**
	 * If the effective state is `DESATIVADO`, only "user" and "ativo" are sent, with no version
	 * numbers.
	 */
	JsonObject gerarVerificacaoConfig() {
		JsonObject JSONobject;
		JSONobject = new JsonObject();
		JSONobject.put("user", user);
		InstalacaoAtivo atv = changeAtivo == null ? getAtivo() : changeAtivo;
		if(atv != InstalacaoAtivo.ATIVADO)
			JSONobject.put("ativo", atv.getValue());
		if(atv == InstalacaoAtivo.DESATIVADO)
			return JSONobject;
		JSONobject.put("versaoInstalacao", versaoInstalacao);
		JSONobject.put("versaoDiversos", versaoDiversos);
		usuarios.gerarVerificacaoConfig(JSONobject);
		particoes.gerarVerificacaoConfig(JSONobject);
		zonas.gerarVerificacaoConfig(JSONobject);
		eventos.gerarVerificacaoConfig(JSONobject);
		mensagens.gerarVerificacaoConfig(JSONobject);
		return JSONobject;
	}

	boolean salvarVersoesConfig(JsonObject JSONobject, Log applog) {
		boolean modificada = false;
		Integer versao = JSONobject.getInteger("versaoInstalacao");
		if(versao != null) {
			versaoInstalacao = versao;
			// Passing null to `setAlterado` marks the confirmed data as no longer pending; the
			// same is done for `diversos` when its version arrives.
			setAlterado(null);
		}
		versao = JSONobject.getInteger("versaoDiversos");
		if(versao != null) {
			versaoDiversos = versao;
			if(diversos != null)
				diversos.setAlterado(null);
		}
		usuarios.salvarVersoesConfig(JSONobject, applog);
		particoes.salvarVersoesConfig(JSONobject, applog);
		zonas.salvarVersoesConfig(JSONobject, applog);
		eventos.salvarVersoesConfig(JSONobject, applog);
		return modificada;
	}

	boolean podeExcluir(Log applog) {
		// Deletion is blocked only while an activation (`ATIVAR`) is pending.
		return changeAtivo == null || changeAtivo != InstalacaoAtivo.ATIVAR;
	}

	/**
	 * Created on demand with the shared `syncPendente`. `getNomeAlarme` and `getPermissao` read
	 * `diversos` without creating it.
	 */
	public DiversosData obterCriarDiversos() {
		if(this.diversos == null) {
			this.diversos = new DiversosData(syncPendente);
		}
		return this.diversos;
	}

	public String getNomeAlarme() {
		return diversos != null ? diversos.getNome() : null;
	}

	/**
	 * Bitmask test. With no stored permissions, the `PROG_STUDIO` value is used. For example, a
	 * requested value of 4 against stored bits 6 gives 4 & 6 = 4, which is non-zero, so the result
	 * is true.
	 */
	public boolean getPermissao(int permissao) {
		Integer permissoes = diversos == null ? null : diversos.getPermissoes();
		if(permissoes == null)
			permissoes = TipoPermissao.PROG_STUDIO.getValue();
		return (permissao & permissoes) != 0;
	}

	public boolean getPermissao(TipoPermissao permissao) {
		return getPermissao(permissao.getValue());
	}

	public TipoConexaoIP getTipoConexao(Reachability reachability, Log applog) {
		return super.getTipoConexao(reachability, null, applog);
	}

	/**
	 * Returns null here, which disables the serial-based fallback in `getEnderecoExt`.
	 */
	public String getNumSerie() { return null; }
}
