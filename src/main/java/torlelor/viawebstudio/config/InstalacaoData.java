/*
 * Holds one alarm installation's direct-link settings: the AES key, the flag for direct events,
 * whether the installation goes through the cloud, and the timestamps of recent commands. It loads
 * these fields from JSON, reloads and merges them, and writes them back, then passes the rest to
 * the base class. Setters raise the base class's changed flag only on a real change.
 * getTipoConexao and getEnderecoStr use these fields to decide between a direct IP link and the
 * alarmenet/cloud relay, and to build the label shown for it. Wi-Fi discovery data updates the
 * addresses, the key and the per-connection-type auth numbers.
 */
package torlelor.viawebstudio.config;

import java.net.Inet6Address;
import java.util.Arrays;

import torlelor.viawebstudio.comunicacao.Reachability;
import torlelor.viawebstudio.database.CodMsgDataBaseSyncCloud;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.direct.AuthNumData;
import torlelor.viawebstudio.direct.EquipamentoData;
import torlelor.viawebstudio.util.JsonObject;

public class InstalacaoData extends BaseInstalacaoData {
  /**
   * Null means no direct link, because temDirect tests only this field.
   */
  private byte[] chave;
  /**
   * Tri-state: null means no value has been loaded or set yet, which is what lets reloadJSON fill
   * it without overwriting.
   */
  private Boolean eventosDirect;
  private Boolean temViawebCloud;

  public byte[] getChave() {
    return this.chave;
  }
  public void setChave(byte[] novaChave) {
    // Arrays.equals compares contents and treats two nulls as equal, so setting the same key again
    // does not mark the installation changed.
    if (!Arrays.equals(this.chave, novaChave)) {
      this.chave = novaChave;
      super.setAlterado(true);
    }
  }

  public Boolean getEventosDirect() {
    return eventosDirect;
  }
  public void setEventosDirect(Boolean eventosDirect) {
    // Null to non-null, and any non-null value to a different value or to null, count as a change,
    // while null to null does not.
    if ((this.eventosDirect == null && eventosDirect != null) ||
          (this.eventosDirect != null && !this.eventosDirect.equals(eventosDirect))) {
      this.eventosDirect = eventosDirect;
      super.setAlterado(true);
    }
  }

  /**
   * One slot per TipoConexaoDirect, indexed by its getValue(); a value outside 0..3 throws
   * ArrayIndexOutOfBoundsException.
   */
  private AuthNumData[] authNums;
  public int authNumCount;

  public String  nickEmpresa;        // se não tem cloud
  public Boolean ddnsOnline;
  public Long ddnsData;
  public Long dataUltimoComandoInterno;
  public Long dataUltimoComandoExterno;
  public Long dataUltimaTentativaExterno;

  InstalacaoData (String user, InstalacaoAtivo instalacaoAtivo, SyncPendente sync) {
    super(user, instalacaoAtivo, sync);
    // Left null for other users, so temCloud() reads false until JSON supplies temCloud.
    if (user.endsWith("@cloud")) temViawebCloud = true;
    authNums = new AuthNumData[4];
    authNumCount = 0;
    codMsgDataBase = null;
  }

  @Override
  public String getNumSerie() {
    // For a cloud user such as "12345678@cloud", the serial is the first 8 characters; without a
    // nickEmpresa the whole user string serves as the serial.
    if (user.endsWith("@cloud")) return user.substring(0, 8);
    else if (nickEmpresa != null) return super.getNumSerie();
    else return user;
  }

  @Override
  void loadJSON(JsonObject jInst, InstalacaoData instalacao, Log safeLog) {
    ddnsOnline = jInst.getBoolean("ddnsOnline");
    ddnsData = jInst.getLong("ddnsData");
    JsonObject jInstalc = jInst.getObject("instalacao");
    if (jInstalc != null) {
      nickEmpresa = jInstalc.getString("nickEmpresa");
      Boolean b = jInstalc.getBoolean("temCloud");
      // If the stored JSON has no temCloud, the value is derived again from the "@cloud" suffix.
      this.temViawebCloud = b != null ? b : user.endsWith("@cloud");
      this.chave = jInstalc.getHexaAES("chave", safeLog);
      this.eventosDirect = jInstalc.getBoolean("eventosDirect");
      this.dataUltimoComandoInterno = jInstalc.getLong("dataUltimoComandoInterno");
      this.dataUltimoComandoExterno = jInstalc.getLong("dataUltimoComandoExterno");
      this.dataUltimaTentativaExterno = jInstalc.getLong("dataUltimaTentativaExterno");
    }
    super.loadJSON(jInst, this, safeLog);
  }

  boolean reloadJSON(JsonObject jInst, Log safeLog) {
    // A null jInst clears both DDNS fields rather than keeping old values.
    ddnsOnline = jInst != null ? jInst.getBoolean("ddnsOnline") : null;
    ddnsData = jInst != null ? jInst.getLong("ddnsData") : null;
    // When sobrescrever is true, stored values replace local ones. Otherwise they only fill fields
    // that are still null.
    boolean sobrescrever = !permitirMergeInicial;
    // Installation fields are read only when the JSON carries versaoInstalacao; otherwise only the
    // DDNS fields and the base class are refreshed.
    if (jInst != null && jInst.getInteger("versaoInstalacao") != null) {
      JsonObject jInstalc = jInst.getObject("instalacao");
      String n = jInstalc == null ? null : jInstalc.getString("nickEmpresa");
      // nickEmpresa is always replaced, whatever sobrescrever says, and the literal "cloud" is
      // stored as null.
      nickEmpresa = n != null && n.equals("cloud") ? null : n;
      Boolean t = jInstalc == null ? null : jInstalc.getBoolean("temCloud");
      if (sobrescrever || temViawebCloud == null) this.temViawebCloud = t != null ? t : user.endsWith("@cloud");
      byte[] c = jInstalc == null ? null : jInstalc.getHexaAES("chave", safeLog);
      if (sobrescrever || chave == null) this.chave = c;
      Boolean s = jInstalc != null ? jInstalc.getBoolean("eventosDirect") : null;
      // Goes through the setter, unlike chave and temViawebCloud, so a different value marks the
      // installation changed.
      if (sobrescrever || eventosDirect == null) this.setEventosDirect(s);
    }
    return super.reloadJSON(jInst, this, safeLog);
  }

  @Override
  JsonObject gerarJSON(SalvarPara para, Log safeLog) {
    JsonObject jInst = super.gerarJSON(para, safeLog);
    if (jInst != null) {
      JsonObject jInstalc = jInst.getObject("instalacao");
      if (jInstalc != null) {
        // Key and eventosDirect are written for every SalvarPara target; the name, cloud flag and
        // command timestamps below go only to disk.
        jInstalc.putHexaAES("chave", this.chave, safeLog);
        jInstalc.put("eventosDirect",this.eventosDirect);
        if (para == SalvarPara.DISCO) {
          jInstalc.put("nickEmpresa", this.nickEmpresa);
          jInstalc.put("temCloud",this.temViawebCloud);
          jInstalc.put("dataUltimoComandoInterno",this.dataUltimoComandoInterno);
          jInstalc.put("dataUltimoComandoExterno",this.dataUltimoComandoExterno);
          jInstalc.put("dataUltimaTentativaExterno",this.dataUltimaTentativaExterno);
        }
      }
    }
    return jInst;
  }

  @Override
  public String getNomeAlarme() {
    String nomeAlarme = super.getNomeAlarme();
    if (nomeAlarme != null) return nomeAlarme;
    else {
      String nomeEqto = super.getNomeEqto();
      // The fallback is "name - user", except when there is no equipment name or it is "VW16Z"; in
      // those cases the user alone is shown.
      if (nomeEqto != null && !nomeEqto.equals("VW16Z")) return nomeEqto + " - " + user;
      else return user;
    }
  }

  public boolean temDirect() {
    return this.chave != null;
  }
  public boolean temAlarmenet() {
    // && binds tighter than ||, so a nickEmpresa alone is enough and temViawebCloud must be
    // non-null and true otherwise.
    return this.nickEmpresa != null || this.temViawebCloud != null && this.temViawebCloud;
  }
  public boolean temCloud() {
    return this.temViawebCloud != null && this.temViawebCloud;
  }

  @Override
  public TipoConexaoIP getTipoConexao(Reachability reachability, Log safelog) {
    TipoConexaoIP tipoConexaoIP = super.getTipoConexao(reachability, safelog);
    // With no key, any reachable state becomes the relay, or FALTA_CONFIGURAR when there is no
    // relay either.
    if (tipoConexaoIP != TipoConexaoIP.SEM_CONEXAO) {
      if (!temDirect()) {
        if (temAlarmenet())
          tipoConexaoIP = TipoConexaoIP.VIA_ALARMENET;
        else
          tipoConexaoIP = TipoConexaoIP.FALTA_CONFIGURAR;
      }
      else if (tipoConexaoIP == TipoConexaoIP.CONEXAO_EXTERNA && temAlarmenet()) {
        // Missing timestamps count as 0. An external link with dExt 100 and dAlarme 200 switches
        // to VIA_ALARMENET; on a tie it stays external.
        long dExt = this.dataUltimoComandoExterno != null ? this.dataUltimoComandoExterno : 0;
        long dAlarme = this.dataUltimoComandoAlarmenet != null ? this.dataUltimoComandoAlarmenet : 0;
        if (dAlarme > dExt)
          tipoConexaoIP = TipoConexaoIP.VIA_ALARMENET;
      }
    }
    return tipoConexaoIP;
  }

  @Override
  public String getEnderecoStr(TipoConexaoIP tipoConexaoIP) {
    // For the relay, the label is the cloud name if temCloud, otherwise the nickEmpresa prefixed
    // to the alarmenet domain, or the bare domain.
    if (tipoConexaoIP == TipoConexaoIP.VIA_ALARMENET)
      if (this.temCloud())
        return "VIAWEB cloud";
      else if (this.nickEmpresa != null)
        return this.nickEmpresa + ".alarmenet.com";
      else
        return "alarmenet.com";
    else
      return super.getEnderecoStr(tipoConexaoIP);
  }

  public void atualizarDirectWifi(EquipamentoData equipamentoData, byte[] novaChave, AuthNumData authNum) {
    super.setNomeEqto(equipamentoData.descricaoEqto);
    super.setProtocoloNovo(true);
    atualizarIPWifi(equipamentoData);
    setChave(novaChave);
    // The auth number goes into the IPv6 slot when the device reported an IPv6 address, otherwise
    // into the IPv4 slot.
    setAuthNum(equipamentoData.enderecoIPv6 != null ? TipoConexaoDirect.INTERNA_IPv6 : TipoConexaoDirect.INTERNA_IPv4, authNum);
  }

  public boolean atualizarIPWifi(EquipamentoData equipamentoData) {
    boolean ipAlterado = false;
    Inet6Address enderecoIPv6 = equipamentoData.enderecoIPv6;
    // Null addresses in equipamentoData leave the stored ones untouched; only the port is always
    // written.
    if (enderecoIPv6 != null && !enderecoIPv6.equals(super.getEnderecoIPv6())) {
      super.setEnderecoIPv6(enderecoIPv6);
      ipAlterado = true;
    }
    if (equipamentoData.enderecoIPv4 != null && !equipamentoData.enderecoIPv4.equals(super.getEnderecoIPv4())) {
      super.setEnderecoIPv4(equipamentoData.enderecoIPv4);
      ipAlterado = true;
    }
    Integer portaAntiga = super.getPortaInt();
    // Returns true when an address changed, when no port was stored before, or when the port
    // differs.
    boolean alterado = ipAlterado || portaAntiga == null || equipamentoData.porta != portaAntiga;
    super.setPortaInt(equipamentoData.porta);
    return alterado;
  }

  public AuthNumData getAuthNum(TipoConexaoDirect tipoConexaoDirect) {
    return authNums[tipoConexaoDirect.getValue()];
  }

  public void setAuthNum(TipoConexaoDirect tipoConexaoDirect, AuthNumData newauthNum) {
    authNums[tipoConexaoDirect.getValue()] = newauthNum;
  }
  /**
   * Event-code message database that MensagemData queries for descriptions; null until assigned
   * elsewhere, and while null no description lookup happens.
   */
  public CodMsgDataBaseSyncCloud codMsgDataBase;
}
