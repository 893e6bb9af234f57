/*
 * Keeps one account's app configuration: a map of alarm installations keyed by user, device and
 * app details, and login tokens. It is persisted as a JSON file in app-private storage and
 * exchanged with a server. The constructor reads that file and passes it to loadJSON, which
 * rebuilds the installations and runs upgrade steps chosen by the saved build number. gerarJSON
 * builds either a disk snapshot or a cloud payload whose root comes from gerarJSONRaiz. That root
 * is kept in ultimoJSONRaiz until a server reply reaches salvarJSONRaiz, which adopts its fields
 * and clears it. The reply handlers then save to disk, and a single SyncPendente shared with every
 * installation tracks whether a sync is still owed.
 */
package torlelor.viawebstudio.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonArray;
import torlelor.viawebstudio.util.JsonObject;

@SuppressWarnings({"CharsetObjectCanBeUsed", "WeakerAccess"})
abstract class BaseConfig {
  // Keyed by each installation's "user" string; a later entry with the same user replaces the
  // earlier one.
  public Map<String /*user*/, InstalacaoData> alarmes;
  public String idSocial;
  public String emailSocial;
  public String nomeUser;

  // Root payload last built for the server; set by gerarJSONRaiz and read and cleared by
  // salvarJSONRaiz, so a reply only updates the device fields if a root was generated before it.
  private JsonObject ultimoJSONRaiz;
  // The same instance is handed to every InstalacaoData created in this class.
  SyncPendente syncPendente;

  private String nomeDevice;
  private String modelo;
  private String linguagem;
  private String versaoOS;
  private String versaoAPP;
  private Integer versaoBuild;
  private String tokenUser;
  String tokenFacebook;
  String tokenGoogle;
  public Boolean isFacebook;
  public String tokenFCM;

  // While true, gerarJSONRaiz sends every device field instead of only the changed ones; it starts
  // true and is cleared by salvarJSONRaiz.
  private boolean informarTudo;

  BaseConfig(String id, Log log, Context context) {
    this.idSocial = id;
    informarTudo = true;
    syncPendente = new SyncPendente();
    alarmes = new HashMap<>();

    // Null on any read failure, such as a missing file; the object then keeps an empty map and
    // null fields.
    String strJSON = lerConfigJson(idSocial, log, context);
    if (strJSON == null) return;

    try {
      loadJSON(new JsonObject(strJSON), log, context);
    } catch (Exception err) {
      // A parse failure is only logged, so the object keeps whatever loadJSON had set before the
      // exception.
      log.write("Erro convertendo configuracoes em JSON: %s - %s", AppException.toDebugString(err), strJSON);
    }
  }

  void loadJSON(JsonObject obj, Log log, Context context) {
    JsonArray arrInstalacoes = obj.getArray("instalacoes");
    // A missing "instalacoes" array counts as zero installations.
    int qtde = arrInstalacoes != null ? arrInstalacoes.length() : 0;
    if (qtde > 0) {
      log.write("Carregando %d alarme(s)...", qtde);
      for (int i = 0; i < qtde; i++) {
        JsonObject objInstalacao = arrInstalacoes.getObjectAt(i);
        String user = objInstalacao == null ? null : objInstalacao.getString("user");

        // Entries that are not objects or that have no "user" are logged and skipped; loading goes
        // on with the rest.
        if (objInstalacao == null || user == null) {
          log.write("Erro: alarme nao possui usuario nem numero de serie: %s",
            objInstalacao != null ? objInstalacao.toString() : "");
          continue;
        }

        InstalacaoData alarme = new InstalacaoData(user, InstalacaoAtivo.ATIVADO, syncPendente);
        alarme.loadJSON(objInstalacao, alarme, log);
        alarmes.put(user, alarme);
      }
    }

    tokenFCM = obj.getString("tokenFCM");
    nomeDevice = obj.getString("nome");
    modelo = obj.getString("modelo");
    linguagem = obj.getString("linguagem");
    versaoOS = obj.getString("versaoOS");
    versaoAPP = obj.getString("versaoAPP");
    versaoBuild = obj.getInteger("versaoBuild");
    tokenUser = obj.getString("tokenUser");
    nomeUser = obj.getString("nomeUser");
    emailSocial = obj.getString("emailSocial");

    // Sem versao salva, considera a versao 0 e aplica todas as atualizacoes
    int versaoAtual = versaoBuild != null ? versaoBuild : 0;

    // The steps are cumulative and run in ascending order after the installations are loaded,
    // because they modify them. A saved build of 8 skips the step to 7 but runs those to 9, 11 and
    // 15. A build of 15 or more, or a negative one, runs none.
    if (versaoAtual >= 0 && versaoAtual < 7) preUpgradePara7(log, context);
    if (versaoAtual >= 0 && versaoAtual < 9) preUpgradePara9(log);
    if (versaoAtual >= 0 && versaoAtual < 11) preUpgradePara11(log);
    if (versaoAtual >= 0 && versaoAtual < 15) preUpgradePara15(log);

    // With no social id the build is set to 29 at once; otherwise it keeps the saved value until
    // salvarJSONRaiz sets it after a server reply.
    if (idSocial == null) {
      versaoBuild = 29;
    }
  }

  // Shifts both stored versions of each installation down by 100 (42 becomes -58) and leaves null
  // versions alone; it also turns the log off after writing its message.
  private void preUpgradePara7(Log log, Context context) {
    log.write("Atualizando de versao <7, forcando obter informacoes da instalacao");
    log.setEnabled(false, context);

    for (InstalacaoData instalacao : alarmes.values()) {
      if (instalacao.versaoInstalacao != null) instalacao.versaoInstalacao -= 100;
      if (instalacao.versaoDiversos != null) instalacao.versaoDiversos -= 100;
    }
  }

  private void preUpgradePara9(Log log) {
    log.write("Atualizando de versao <9, forcando obter informacoes diversas");
    for (InstalacaoData instalacao : alarmes.values()) {
      if (instalacao.versaoDiversos != null) instalacao.versaoDiversos--;
    }
  }

  // Same change as preUpgradePara9, so a build below 9 lowers versaoDiversos by 2 in total.
  private void preUpgradePara11(Log log) {
    log.write("Atualizando de versao <11, forcando obter informacoes diversas");
    for (InstalacaoData instalacao : alarmes.values()) {
      if (instalacao.versaoDiversos != null) instalacao.versaoDiversos--;
    }
  }

  private void preUpgradePara15(Log log) {
    log.write("Atualizando de versao <15, forcando salvar qtde sirenes");
    for (InstalacaoData alarme : alarmes.values()) {
      // Only installations with a known siren count are flagged for an initial merge and marked as
      // changed.
      if (alarme.getQtdeSirenes() == null) continue;

      alarme.permitirMergeInicial = true;
      alarme.setAlterado(true);
    }
  }

  String lerConfigJson(String id, Log log, Context context) {
    // "config" + id + ".json", or "config.json" when id is null; salvarConfigJson builds the same
    // name, so both stay in step.
    String fileName = "config" + (id == null ? "" : id) + ".json";
    try {
      log.write("Abrindo arquivo %s", fileName);
      BufferedReader reader;
      // StandardCharsets is only available on Android from KitKat, so older releases name the
      // charset by string.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8));
      else
        reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
      StringBuilder jsonConfig = new StringBuilder();

      String inputString;
      // readLine drops line terminators, so lines are joined with no newline, and the logged count
      // is characters, not bytes.
      while ((inputString = reader.readLine()) != null) {
        jsonConfig.append(inputString);
      }
      reader.close();
      log.write("Arquivo %s lido: %d bytes", fileName, jsonConfig.length());
      return jsonConfig.toString();
    } catch (Exception e) {
      log.write("Erro lendo arquivo %s: %s", fileName, AppException.toDebugString(e));
    }
    return null;
  }

  public void salvarEmDisco(Log log, Context context) {
    JsonObject json = gerarJSON(IJsonData.SalvarPara.DISCO, log, context);
    if (json == null) return;

    // Passes idSocial so the file written is the one the constructor reads.
    salvarConfigJson(idSocial, json.toString().getBytes(), log, context);
  }

  void salvarConfigJson(String id, byte[] jsonConfig, Log log, Context context) {
    String fileName = "config" + (id == null ? "" : id) + ".json";
    try {
      // MODE_PRIVATE replaces any earlier contents of the file.
      FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
      fos.write(jsonConfig);
      fos.close();
      log.write("Arquivo %s salvo em disco, %d bytes", fileName, jsonConfig.length);
    } catch (Exception e) {
      log.write("Erro ao gravar arquivo %s: %s", fileName, AppException.toDebugString(e));
    }
  }

  // Each installation decides what to emit for the target; null results are left out. Returns null
  // only for NUVEM when no installation emitted anything.
  JsonObject gerarJSON(IJsonData.SalvarPara salvarPara, Log log, Context context) {
    log.write("Gerando JSON de %d alarme(s) para %s...", alarmes.size(),
      salvarPara == IJsonData.SalvarPara.DISCO ? "disco" :
      salvarPara == IJsonData.SalvarPara.NUVEM ? "nuvem" : "forceNuvem");
    JsonArray jsonInstalacoes = new JsonArray();

    for (InstalacaoData alarme : alarmes.values()) {
      JsonObject jsonInstalacao = alarme.gerarJSON(salvarPara, log);

      if (jsonInstalacao != null) jsonInstalacoes.put(jsonInstalacao);
    }

    // For NUVEM an empty list means nothing to upload, so the pending sync is marked done. The
    // force variant still goes on and sends the root with an empty array.
    if (salvarPara == IJsonData.SalvarPara.NUVEM && jsonInstalacoes.length() == 0) {
      log.write("Nada foi alterado, nao precisa salvar na nuvem");
      syncPendente.sincronizacaoRealizada();
      return null;
    }

    JsonObject json;
    // The disk snapshot stores the saved fields; every other target uses the current device root,
    // which gerarJSONRaiz also keeps in ultimoJSONRaiz.
    if (salvarPara == IJsonData.SalvarPara.DISCO) {
      json = new JsonObject();
      json.put("tokenFCM", tokenFCM);
      json.put("nome", nomeDevice);
      json.put("modelo", modelo);
      json.put("linguagem", linguagem);
      json.put("versaoOS", versaoOS);
      json.put("versaoAPP", versaoAPP);
      json.put("versaoBuild", versaoBuild);
      json.put("tokenUser", tokenUser);
      json.put("nomeUser", nomeUser);
      json.put("emailSocial", emailSocial);
    } else {
      json = gerarJSONRaiz(log, context);
    }

    json.put("instalacoes", jsonInstalacoes);
    return json;
  }

  private JsonObject gerarJSONRaiz(Log log, Context context) {
    JsonObject json = gerarJSONSocial();

    // Falls back to the token stored under "registration_id" in the "RegistroFCM" preferences.
    if (tokenFCM == null)
      tokenFCM = context.getSharedPreferences("RegistroFCM", Context.MODE_PRIVATE).
        getString("registration_id", null);
    if (tokenFCM == null) {
      // With no token anywhere, one is built from a fixed prefix, the version digits "127", a
      // random 0–999, "cc" and the current milliseconds. It is saved to the same preference so
      // later calls reuse it.
      String token = "fffeefff" +
        "1.2.7".replaceAll("\\.", "") +
        (new Random()).nextInt(1000) + "cc" + System.currentTimeMillis();
      log.write("Nao tem token, vamos criar um fake: %s", tokenFCM = token);
      SharedPreferences.Editor editor = context.getSharedPreferences("RegistroFCM", Context.MODE_PRIVATE).edit();
      editor.putString("registration_id", tokenFCM);
      editor.apply();
    }
    json.put("token", tokenFCM);

    // Any social token keeps informarTudo true until salvarJSONRaiz clears those tokens and the
    // flag.
    informarTudo = informarTudo || tokenFacebook != null || tokenGoogle != null;

    String manufacturer = android.os.Build.MANUFACTURER, model = android.os.Build.MODEL;
    // Uses the model alone if it already starts with the manufacturer, ignoring case; otherwise it
    // joins them. "samsung" plus "SM-G991B" gives "samsung SM-G991B", which becomes "Samsung
    // SM-G991B".
    String nome = model.toLowerCase().startsWith(manufacturer.toLowerCase()) ? model : manufacturer + " " + model;
    int len = nome.length();
    // Names shorter than 2 characters become "Android"; the others get a capital first letter and
    // are cut to 45 characters.
    if (len < 2) nome = "Android";
    else {
      nome = Character.toUpperCase(nome.charAt(0)) + nome.substring(1);
      if (len > 45) nome = nome.substring(0, 45); // Ate 45 caracteres
    }
    // The name is only sent in full mode, and a saved nomeDevice wins over the computed one.
    if (informarTudo) json.put("nome", nomeDevice == null ? nome : nomeDevice);

    // Outside full mode each field below is sent only when it differs from the value saved from an
    // earlier confirmed reply.
    if (informarTudo || !nome.equals(modelo)) json.put("modelo", nome);

    String localStr;
    // From Android N the first entry of the locale list is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      LocaleList localList = context.getResources().getConfiguration().getLocales();
      Locale locale = localList.get(0);
      localStr = locale.getLanguage();
    } else {
      @SuppressWarnings("deprecation")
      Locale currentLocale = context.getResources().getConfiguration().locale;
      localStr = currentLocale.getLanguage();
    }
    if (informarTudo || !localStr.equals(linguagem)) json.put("linguagem", localStr);

    String versionOS = Build.VERSION.RELEASE;
    if (informarTudo || !versionOS.equals(versaoOS)) json.put("versaoOS", versionOS);

    if (informarTudo || !"1.2.7".equals(versaoAPP))
      json.put("versaoAPP", "1.2.7");

    // Kept so salvarJSONRaiz can adopt these values once the server confirms.
    ultimoJSONRaiz = json;
    return json;
  }

  public JsonObject gerarJSONSocial() {
    JsonObject json = new JsonObject();
    json.put("sistema", "Android"); //iOS ou Android
    json.put("app", Integer.valueOf(2)); //Identificador do App
    json.put("tokenFacebook", tokenFacebook);
    json.put("tokenGoogle", tokenGoogle);
    json.put("tokenUser", tokenUser);
    return json;
  }

  // Unlike gerarJSON, every installation is listed, changed or not, under a fresh device root.
  JsonObject gerarVerificacaoConfig(Log log, Context context) {
    log.write("Gerando JSON para verificar sincronizacao de configs de %d alarme(s)...", alarmes.size());
    JsonArray jsonInstalacoes = new JsonArray();

    for (InstalacaoData alarme : alarmes.values()) {
      jsonInstalacoes.put(alarme.gerarVerificacaoConfig());
    }

    JsonObject json = gerarJSONRaiz(log, context);
    json.put("instalacoes", jsonInstalacoes);
    return json;
  }

  // Marks every installation unreviewed, applies the server list, then drops the installations the
  // server did not report. The result tells whether anything changed.
  boolean processarNovasConfigs(JsonObject json, Log log, Context context) {
    salvarJSONRaiz(json, log, context);

    for (InstalacaoData alarme : alarmes.values()) {
      alarme.revisado = false;
    }

    boolean houveMudanca = false;
    JsonArray instalacoes = json.getArray("instalacoes");
    if (instalacoes != null) {
      // Entries without a user are skipped; known users are reloaded in place and new ones are
      // created as ATIVADO.
      for (int i = instalacoes.length() - 1; i >= 0; i--) {
        JsonObject jsonInstalacao = instalacoes.getObjectAt(i);
        String user = jsonInstalacao != null ? jsonInstalacao.getString("user") : null;
        if (user == null) continue;

        InstalacaoData alarme = alarmes.get(user);
        if (alarme != null) {
          log.write("Recarregando informacoes da instalacao %s...", user);
          if (alarme.reloadJSON(jsonInstalacao, log)) houveMudanca = true;
        } else {
          log.write("Criando nova instalacao %s...", user);
          alarme = new InstalacaoData(user, InstalacaoAtivo.ATIVADO, syncPendente);
          alarme.loadJSON(jsonInstalacao, alarme, log);
          alarmes.put(user, alarme);
          houveMudanca = true;
        }

        alarme.revisado = true;
      }
    }

    Iterator<Map.Entry<String, InstalacaoData>> it = alarmes.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, InstalacaoData> pair = it.next();
      InstalacaoData alarme = pair.getValue();
      // An installation missing from the server list is removed only if podeExcluir allows it;
      // removing through the iterator keeps the loop valid.
      if (!alarme.revisado && alarme.podeExcluir(log)) {
        log.write("Instalacao %s nao foi reportada: removendo do app", alarme.user);
        it.remove(); // avoids a ConcurrentModificationException
        houveMudanca = true;
      }
    }

    // Saved to disk even when nothing changed, since salvarJSONRaiz has already updated the tokens
    // and the build.
    salvarEmDisco(log, context);

    return houveMudanca;
  }

  // Returns the build number from before this call, or 0 when it was null; the callers here ignore
  // it.
  private int salvarJSONRaiz(JsonObject json, Log log, Context context) {
    // Only the fields present in the last root are adopted; fields missing there keep their saved
    // values.
    if (ultimoJSONRaiz != null) {
      String newTokenFCM = ultimoJSONRaiz.getString("token");
      if (newTokenFCM != null) tokenFCM = newTokenFCM;

      String newNomeDevice = ultimoJSONRaiz.getString("nome");
      if (newNomeDevice != null) nomeDevice = newNomeDevice;

      String newModelo = ultimoJSONRaiz.getString("modelo");
      if (newModelo != null) modelo = newModelo;

      String newLinguagem = ultimoJSONRaiz.getString("linguagem");
      if (newLinguagem != null) linguagem = newLinguagem;

      String newVersaoOS = ultimoJSONRaiz.getString("versaoOS");
      if (newVersaoOS != null) versaoOS = newVersaoOS;

      String newVersaoAPP = ultimoJSONRaiz.getString("versaoAPP");
      if (newVersaoAPP != null) versaoAPP = newVersaoAPP;
    } else {
      log.write("Erro: servidor retornou ok, mas ultimoJSONRaiz nao foi guardado");
    }
    ultimoJSONRaiz = null;

    String newTokenUser = json.getString("tokenUser");
    // A server-issued user token replaces the social tokens, which are cleared.
    if (newTokenUser != null) {
      tokenUser = newTokenUser;
      tokenFacebook = tokenGoogle = null;
    }

    String newNomeUser = json.getString("nomeUser");
    if (newNomeUser != null) nomeUser = newNomeUser;

    String newEmailSocial = json.getString("emailSocial");
    if (newEmailSocial != null) emailSocial = newEmailSocial;

    int versao = versaoBuild != null ? versaoBuild : 0;
    informarTudo = false;

    // Records the current build, so the upgrade steps in loadJSON do not run again on the next
    // load.
    versaoBuild = 29;

    Integer ativarLog = json.getInteger("ativarLog");
    // Missing or 0 turns the log off, 1 turns it on, and 2 flags a pending send; any other value
    // leaves the log unchanged.
    if (ativarLog == null || ativarLog == 0) {
      log.setEnabled(false, context);
    } else if (ativarLog == 1) {
      log.setEnabled(true, context);
    } else if (ativarLog == 2) {
      log.envioPendente = true;
    }

    return versao;
  }

  // Only installations already in the map get their config versions updated; unknown users in the
  // reply are ignored.
  boolean processarSalvarConfig(JsonObject json, Log log, Context context) {
    salvarJSONRaiz(json, log, context);

    boolean houveMudanca = false;
    JsonArray instalacoes = json.getArray("instalacoes");
    if (instalacoes != null) {
      for (int i = instalacoes.length() - 1; i >= 0; i--) {
        JsonObject jsonInstalacao = instalacoes.getObjectAt(i);
        String user = jsonInstalacao != null ? jsonInstalacao.getString("user") : null;
        InstalacaoData instalacao = user != null ? alarmes.get(user) : null;
        if (instalacao == null) continue;

        log.write("Salvando versoes de configuracao da instalacao %s...", user);
        if (instalacao.salvarVersoesConfig(jsonInstalacao, log)) houveMudanca = true;
        instalacao.permitirMergeInicial = false;
      }
    }

    // The sync counts as done whether or not any version changed.
    syncPendente.sincronizacaoRealizada();

    salvarEmDisco(log, context);
    return houveMudanca;
  }

  // Delegates to the SyncPendente shared with every installation.
  public void marcarSincronizacaoPendente() {
    syncPendente.marcarSincronizacaoPendente();
  }

  public boolean precisaSincronizar() {
    return syncPendente.precisaSincronizar();
  }
}
