/*
 * Represents one alarm event message, filled either from JSON or from the raw bytes of a received
 * event (account, event code, partition, user/zone and a month/day/hour/minute timestamp).
 * getMessageParts turns these fields into three text lines: a description, a formatted time and a
 * code line. The description comes from the installation's event list or from its code database,
 * with partition, zone and user placeholders replaced. The joined text is cached in message, so
 * later calls just split it. gerarJSON persists only the id, the text and the send status, and
 * only for disk.
 */
package torlelor.viawebstudio.config;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;

public class MensagemData extends BaseData implements IFactoryData<MensagemData>{
  public int idMensagem;
  private int conta;
  private byte[] evento;
  private int particao;
  private int user_zone;
  private Date data;
  private String message;
  public StatusEnvio tentativa;

  public MensagemData(int idMensagem, SyncPendente syncPendente) {
    super(null);
    this.idMensagem = idMensagem;
    // Allocated here so reloadJSON and getMessageParts can write into and read a two-byte event
    // code before any data arrives.
    this.evento = new byte[2];
  }

  @Override
  public MensagemData create(int id) {
    return new MensagemData(id, syncPendente);
  }

  @Override
  int getID() {
    return idMensagem;
  }

  @Override
  void setID(int newID) {
    idMensagem = newID;
  }

  @Override
  void loadJSON(JsonObject jMsg, InstalacaoData instalacao, Log safeLog) {
    reloadJSON(jMsg, instalacao, safeLog, false);
  }

  @Override
  boolean equalsJSON(JsonObject jNew) {
    Integer id = jNew.getInteger("idMensagem");
    // Matches on idMensagem only; JSON without that key never matches.
    return id != null && id == this.idMensagem;
  }

  @Override
  public void reloadJSON(JsonObject jMsg, InstalacaoData instalacao, Log safeLog, boolean substituir) {
    String m = jMsg == null ? null : jMsg.getString("message");
    // Substituir decides what happens to absent keys: when true they reset the field to null or 0,
    // when false they leave it as is; present values always replace.
    if (substituir || m != null) message = m;
    Integer t = jMsg == null ? null : jMsg.getInteger("tentativa");
    if (t != null) tentativa = StatusEnvio.rawValue(t);
    else if (substituir) tentativa = null;
    Integer c = jMsg == null ? null : jMsg.getInteger("conta");
    if (c != null) conta = c;
    else if (substituir) conta = 0;
    if (evento == null) evento = new byte[2];
    String codEvento = jMsg == null ? null : jMsg.getString("codEvento");
    // Two hex pairs give the two event bytes, for example "1A2B" gives {0x1A, 0x2B}; codes shorter
    // than 4 characters are ignored.
    if (codEvento != null && codEvento.length() >= 4) {
      int ev = Integer.parseInt(codEvento.substring(0,2), 16);
      evento[0] = (byte)ev;
      ev = Integer.parseInt(codEvento.substring(2,4), 16);
      evento[1] = (byte)ev;
    }
    else if (substituir) {
      evento[0] = evento[1] = 0;
    }
    Integer p = jMsg == null ? null : jMsg.getInteger("particao");
    if (p != null) particao = p;
    else if (substituir) particao = 0;
    Integer uz = jMsg == null ? null : jMsg.getInteger("userZone");
    if (uz != null) user_zone = uz;
    else if (substituir) user_zone = 0;
    // calcula data do evento
    Date d = null;
    Integer mes = jMsg == null ? null : jMsg.getInteger("mes");
    // All four of mes, dia, hora and minuto must be present; mes is passed to Calendar as-is, so
    // it is zero-based.
    if (mes != null) {
      Integer dia = jMsg.getInteger("dia");
      if (dia != null) {
        Integer hora = jMsg.getInteger("hora");
        if (hora != null) {
          Integer minuto = jMsg.getInteger("minuto");
          if (minuto != null) {
            d = GenerateDateTimeFromEvent(mes, dia, hora, minuto);
          }
        }
      }
    }
    if (d == null) {
      // alternativamente: data UTC
      Long dataProcess = jMsg == null ? null : jMsg.getLong("dataProcess");
      if (dataProcess != null) {
        Calendar calendar = Calendar.getInstance();
        // dataProcess is in seconds and is converted to milliseconds for Calendar.
        calendar.setTimeInMillis(dataProcess * 1000L);
        d = calendar.getTime();
      }
    }
    if (d != null || substituir) data = d;
    // adiciona código do evento ao texto: only to a text that this JSON brings with its code, so a
    // text read back from disk, which already ends with the code, is not extended again
    if (m != null && codEvento != null) {
      if (evento != null) {
        // Example: message "Alarme", idMensagem 5 and evento {0x1A, 0x2B} give "Alarme\n-5 Cod.:
        // 1A2B".
        message += "\n" + String.format("%d", -idMensagem) + " Cod.: " +
              String.format("%02X", evento[0]) +
              String.format("%02X", evento[1]);
      }
      else {
        message += "\n" + String.format("%d", -idMensagem);
      }
    }
    super.reloadJSON(jMsg, instalacao, safeLog, substituir);
  }

  @Override
  JsonObject gerarJSON(SalvarPara para, Log safeLog) {
    JsonObject jMsg = null;
    // Any other target returns null, so the message is not sent anywhere except to disk.
    if (para == SalvarPara.DISCO) {
      jMsg = new JsonObject();
      jMsg.put("idMensagem", this.idMensagem);
      jMsg.put("message", this.message);
      if (tentativa != null) jMsg.put("tentativa", this.tentativa.getValue());
    }
    return jMsg;
  }

  public void fillWithBytes(byte[] msgBytes) {
    // Bytes 0-1 are the account, big-endian: {0x01, 0x02} gives 258; at least 10 bytes are read.
    this.conta = 256 * (msgBytes[0] & 0xff) + (msgBytes[1] & 0xff);
    evento = new byte[2];
    evento[0] = msgBytes[2];
    evento[1] = msgBytes[3];
    this.particao = msgBytes[4] & 0xff;
    // Packed decimal digits: byte 5 = 0x12 and a high nibble of 3 in byte 6 give 100*1 + 10*2 + 3
    // = 123.
    this.user_zone = 100 * ((msgBytes[5] & 0xff) >> 4) + 10 * (msgBytes[5] & 0x0f) + (0xff & msgBytes[6]) / 16;
    // The low nibble of byte 6 is the month from 1 to 12, minus one for Calendar's zero-based
    // month.
    int ev_mes = (msgBytes[6] & 0x0f) - 1;
    // BCD pairs: 0x25 gives 25 for day, hour or minute.
    int ev_dia = 10 * (msgBytes[7] >> 4) + (msgBytes[7] & 0x0f);
    int ev_hora = 10 * (msgBytes[8] >> 4) + (msgBytes[8] & 0x0f);
    int ev_min = 10 * (msgBytes[9] >> 4) + (msgBytes[9] & 0x0f);
    this.data = GenerateDateTimeFromEvent(ev_mes, ev_dia, ev_hora, ev_min);
  }

  public String getCurrentMessage () {
    return message;
  }

  public String [] getMessageParts(Context context, InstalacaoData instalacaoData) {
    // A message that already exists, from JSON or from an earlier call, is just split; the fields
    // below are used only when message is null.
    String [] msgParts = getMessageParts(message);
    if (msgParts == null) {
      msgParts = new String[3];

      // Time
      if (data != null)
        msgParts[1] = DateFormat.format(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
              DateFormat.getBestDateTimePattern(context.getResources().getConfiguration().locale,
                    DateFormat.is24HourFormat(context) ? "HmmddMMMEEE": "hmmddMMMEEE") : "hh':'mm'h em 'dd'/'MMM EEE" , data).toString();
      else
        msgParts[1] = "";

      // evento, partição, zona
      if (evento != null)
        msgParts[2] = String.format("%d", idMensagem + 1) +
              " Cod.: " + String.format("%04X", conta) + " " +
              String.format("%02X", evento[0]) +
              String.format("%02X", evento[1]) +
              " P" + String.format("%02d", particao) +
              " U" + String.format("%03d", user_zone);
      else
        msgParts[2] = "";

      // mensagem
      msgParts[0] = msgParts[2];  // mensagem padrão
      // verificar se existe lista de eventos e obter-se o a descrição correspondente ao evento atual
      if (instalacaoData.codMsgDataBase != null && evento != null) {
        String cod = String.format("%02X", evento[0]) + String.format("%02X", evento[1]);
        String msgEvento = null;
        EventoData eventoData;
        String cod_base;
        int eventos = instalacaoData.eventos.size();
        for (int i=0; i<eventos; i++) {
          eventoData = instalacaoData.eventos.valueAtIndex(i);
          cod_base = eventoData.getCodEvento();
          // A substring match, so a base code "1A" also matches "1A2B"; the first matching entry
          // in list order wins.
          if (cod_base != null && cod.contains(cod_base)) {
            msgEvento = eventoData.getDescricao();
            break;
          }
        }
        if (msgEvento == null) {
          // The code database is searched only when no installation event matched.
          Cursor c = instalacaoData.codMsgDataBase.getCodeMatches(cod, null);
          if (c != null) {
            msgEvento = c.getString(c.getColumnIndex("MSG"));
            c.close();
          }
        }
        if (msgEvento != null) {
          // Lowercase placeholders become plain numbers and uppercase ones become names; replace
          // is case-sensitive, so %p and %P are separate, and a 0 turns the numeric ones into
          // empty text.
          msgParts[0] = msgEvento.replace("%p", particao != 0 ? String.format("%d", particao) : "");
          msgParts[0] = msgParts[0].replace("%z", user_zone != 0 ? String.format("%d", user_zone) : "");
          msgParts[0] = msgParts[0].replace("%u", user_zone != 0 ? String.format("%d", user_zone) : "");
          // verificar se existe lista de partições e obter-se o a descrição correspondente
          String s = null;
          ParticaoData particaoData;
          int particoes = instalacaoData.particoes.size();
          for (int i = 0; i<particoes; i++) {
            particaoData = instalacaoData.particoes.valueAtIndex(i);
            if (particao == particaoData.particao) {
              s = particaoData.getNome();
              break;
            }
          }
          // Without a named partition, a localized "partition N" text is used, or empty text when
          // the partition is 0.
          if (s == null) s = particao != 0 ? context.getString(R.string.Particao_X, particao) : "";
          msgParts[0] = msgParts[0].replace("%P", s);
          // verificar se existe lista de zonas e obter-se o a descrição correspondente
          s = null;
          ZonaData zonaData;
          int zonas = instalacaoData.zonas.size();
          for (int i = 0; i<zonas; i++) {
            zonaData = instalacaoData.zonas.valueAtIndex(i);
            if (user_zone == zonaData.zona) {
              s = zonaData.getNome();
              break;
            }
          }
          if (s == null) s = user_zone != 0 ? context.getString(R.string.Zona_X, user_zone) : "";
          msgParts[0] = msgParts[0].replace("%Z", s);
          // verificar se existe lista de usuarios e obter-se o a descrição correspondente
          s = null;
          UsuarioData usuarioData;
          int usuarios = instalacaoData.usuarios.size();
          for (int i = 0; i<usuarios; i++) {
            usuarioData = instalacaoData.usuarios.valueAtIndex(i);
            // User names are matched against the same user_zone value that zone names use.
            if (user_zone == usuarioData.usuario) {
              s = usuarioData.getNome();
              break;
            }
          }
          if (s == null) s = user_zone != 0 ? context.getString(R.string.Usuario_X, user_zone) : "";
          msgParts[0] = msgParts[0].replace("%U", s);
        }
      }
      // Caching the joined lines makes the next call take the split branch, so the lookups run
      // once per message.
      message = msgParts[0] + "\n" + msgParts[1] + "\n" + msgParts[2];
    }
    return msgParts;
  }

  public static String [] getMessageParts(String mensagem) {
    String [] msgParts = null;
    // Limit 3 keeps any further newlines inside the third part; a null message gives null.
    if (mensagem != null) msgParts = mensagem.split("\n", 3);
    return msgParts;
  }

  public static Date GenerateDateTimeFromEvent(int mes, int dia, int hora, int min) {
    int ano = Calendar.getInstance().get(Calendar.YEAR);
    Calendar data = Calendar.getInstance();
    Calendar dataLimite = Calendar.getInstance();
    dataLimite.add(Calendar.MONTH, 1);
    // Seconds and milliseconds keep the current time's values, because set does not clear them.
    data.set(ano, mes, dia, hora, min);
    Date d = data.getTime();
    // A date more than one month past now is treated as last year's, for example month index 11
    // read while the current month index is 0.
    if (d.compareTo(dataLimite.getTime()) > 0) {
      data.add(Calendar.YEAR, -1);
      d = data.getTime();
    }
    return d;
  }

  public enum StatusEnvio {
    ENVIADO(-1),
    ERRO_NO_ENVIO(4),
    NAO_ENVIADO(5);
    private int value;
    StatusEnvio(int value) { this.value = value; }
    public int getValue() { return value; }
    public static StatusEnvio rawValue(int rawValue) {
      for (StatusEnvio statusEnvio : StatusEnvio.values()) {
        if (statusEnvio.getValue() == rawValue) {
          return statusEnvio;
        }
      }
      // Unknown raw values give null, which reloadJSON then stores as the status.
      return null;
    }
  }

}
