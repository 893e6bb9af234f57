// Stand-in for the cloud server the app talks to: not the real service. A plain HTTP server on
// 127.0.0.1 that keeps users' configs, events, logs and the programming menus in memory (seeded
// from seed.json) and relays command packets to the panel stand-in (stubs.central.Central).
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import stubs.central.Central;
import torlelor.viawebstudio.config.TipoPermissao;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.direct.AuthNumData;
import torlelor.viawebstudio.direct.PacoteComandoUDP;
import torlelor.viawebstudio.util.ByteUtil;
import torlelor.viawebstudio.util.JsonObject;

public class ServidorCloud {

	/** Folder of seed.json and of the pages served under /webview/ (run from the project root). */
	public static final File PASTA = new File("stubs/servers/stubs/cloud");
	private static final int PAGINA_MENSAGENS = 10;
	// parts of an installation: version key, data key, "all" key, item id key
	private static final String[][] PARTES = {
			{"versaoInstalacao", "instalacao", null, null},
			{"versaoDiversos", "diversos", null, null},
			{"versaoUsuario", "usuarios", "todosUsuarios", "usuario"},
			{"versaoParticao", "particoes", "todasParticoes", "particao"},
			{"versaoZona", "zonas", "todasZonas", "zona"},
			{"versaoEvento", "eventos", "todosEventos", "codEvento"}};

	private static class Usuario {
		String id, nomeUser, emailSocial, tokenUser;
		int ativarLog;
		final Map<String, JSONObject> instalacoes = new LinkedHashMap<>();
	}

	private final HttpServer http;
	private final JSONObject seed;
	private final InetSocketAddress enderecoCentral;
	private final String serieCentral;
	private final byte[] chaveCentral;
	private final AuthNumData authCentral = new AuthNumData(0, 0);
	private final Map<String, Usuario> usuarios = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	/** Last log uploaded by each user id. */
	public final Map<String, String> logs = new HashMap<>();

	/**
	 * porta 0 = ephemeral. The seeded Direct alarm and the relay point at the started panel stand-in
	 * (its serial and command port on 127.0.0.1); a panel without a key gets the seeded one.
	 */
	public ServidorCloud(int porta, Central centralDirect) throws Exception {
		seed = new JSONObject(new String(Files.readAllBytes(new File(PASTA, "seed.json").toPath()), StandardCharsets.UTF_8));
		int portaCentral = centralDirect.getPortaComandos();
		enderecoCentral = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), portaCentral);
		serieCentral = centralDirect.numSerie;
		chaveCentral = ByteUtil.fromHexString(seed.getString("chaveCentral"));
		if (centralDirect.chave == null) centralDirect.chave = chaveCentral;
		JSONArray us = seed.getJSONArray("usuarios");
		for (int i = 0; i < us.length(); i++) {
			JSONObject ju = us.getJSONObject(i);
			Usuario u = usuario(ju.getString("id"));
			u.nomeUser = ju.optString("nomeUser", null);
			u.emailSocial = ju.optString("emailSocial", null);
			u.ativarLog = ju.optInt("ativarLog");
			JSONArray insts = ju.getJSONArray("instalacoes");
			for (int j = 0; j < insts.length(); j++) {
				JSONObject inst = insts.getJSONObject(j);
				JSONObject dados = inst.getJSONObject("instalacao");
				if (dados.optBoolean("direct")) {
					// the panel stand-in's serial, internal address and key (as the app stores keys)
					dados.remove("direct");
					inst.put("user", serieCentral);
					dados.put("enderecoInt", "127.0.0.1");
					dados.put("portaInt", portaCentral);
					// the modem's forwarded port (stands for the alarm's DDNS name)
					dados.put("enderecoExt", "127.0.0.1");
					dados.put("portaExt", centralDirect.getPortaExterna());
					JsonObject chave = new JsonObject();
					chave.putHexaAES("chave", chaveCentral, null);
					dados.put("chave", chave.getString("chave"));
				}
				u.instalacoes.put(inst.getString("user"), inst);
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), porta), 0);
		http.createContext("/", this::atender);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int getPorta() {
		return http.getAddress().getPort();
	}

	/** A user's stored installation (the live object: tests read what the app saved, or set it up). */
	public synchronized JSONObject instalacao(String idUsuario, String user) {
		return usuario(idUsuario).instalacoes.get(user);
	}

	private void atender(HttpExchange troca) throws IOException {
		String caminho = troca.getRequestURI().getPath().substring(1);
		int codigo = 200;
		byte[] saida;
		try {
			if (caminho.startsWith("webview/")) {
				saida = pagina(caminho.substring(8));
				if (saida == null) {
					codigo = 404;
					saida = new byte[0];
				}
			} else {
				JSONObject pedido = new JSONObject(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONObject resposta;
				synchronized (this) {
					resposta = responder(caminho, pedido);
				}
				saida = (resposta != null ? resposta.toString() : "").getBytes(StandardCharsets.UTF_8);
				if (resposta == null) codigo = 404;
			}
		} catch (Exception e) {
			codigo = 500;
			saida = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		troca.sendResponseHeaders(codigo, saida.length == 0 ? -1 : saida.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(saida);
		}
	}

	private JSONObject responder(String endpoint, JSONObject pedido) throws Exception {
		String id = autenticar(pedido);
		if (id == null)
			return erro("SocialLogout", String.valueOf(System.currentTimeMillis() / 1000));
		Usuario u = usuario(id);
		switch (endpoint) {
		case "verificarConfigs": return verificarConfigs(u, pedido);
		case "salvarConfigs": return salvarConfigs(u, pedido);
		case "enviarLog":
			logs.put(id, pedido.optString("log"));
			if (u.ativarLog == 2) u.ativarLog = 0;
			return new JSONObject().put("resposta", "OK");
		case "consultarMenuProg": return consultarMenuProg(pedido);
		case "logoff":
			tokens.remove(u.tokenUser);
			u.tokenUser = null;
			return new JSONObject();
		case "listarMensagens": return listarMensagens(u, pedido);
		case "testarCloud":
			JSONArray modulos = seed.getJSONArray("modulosCloud");
			for (int i = 0; i < modulos.length(); i++)
				if (modulos.getString(i).equals(pedido.optString("numSerie"))) return new JSONObject();
			return erro("Numero de serie " + pedido.optString("numSerie") + " nao pertence a um modulo Viaweb Cloud", null);
		case "comando": return comando(u, pedido);
		default: return null;
		}
	}

	// user id from the server's own user token, else from a sign-in token "local:<id>"
	private String autenticar(JSONObject pedido) {
		String id = tokens.get(pedido.optString("tokenUser"));
		for (String chave : new String[]{"tokenFacebook", "tokenGoogle"}) {
			String token = pedido.optString(chave);
			if (id == null && token.startsWith("local:") && token.length() > 6) id = token.substring(6);
		}
		return id;
	}

	private Usuario usuario(String id) {
		Usuario u = usuarios.get(id);
		if (u == null) {
			usuarios.put(id, u = new Usuario());
			u.id = id;
		}
		return u;
	}

	// An installation a user adds is owned by that user: "owner" for an app that loads it, and the
	// owner's permissions in diversos, with a version, for the app that added it and already holds it
	private static JSONObject criar(Usuario u, String user) throws JSONException {
		JSONObject inst = new JSONObject().put("user", user).put("instalacao", new JSONObject().put("owner", true))
				.put("versaoDiversos", 1).put("diversos", new JSONObject().put("permissoes", TipoPermissao.PROPRIETARIO_SERVICE.getValue()));
		u.instalacoes.put(user, inst);
		return inst;
	}

	private JSONObject raiz(Usuario u) throws JSONException {
		if (u.tokenUser == null) {
			u.tokenUser = UUID.randomUUID().toString();
			tokens.put(u.tokenUser, u.id);
		}
		return new JSONObject().put("tokenUser", u.tokenUser).put("nomeUser", u.nomeUser)
				.put("emailSocial", u.emailSocial).put("ativarLog", u.ativarLog);
	}

	private JSONObject verificarConfigs(Usuario u, JSONObject pedido) throws JSONException {
		Map<String, JSONObject> doApp = new HashMap<>();
		JSONArray pedidas = pedido.optJSONArray("instalacoes");
		for (int i = 0; pedidas != null && i < pedidas.length(); i++) {
			JSONObject p = pedidas.getJSONObject(i);
			String user = p.getString("user");
			int ativo = p.optInt("ativo", 1);
			JSONObject inst = u.instalacoes.get(user);
			if (ativo == 90) {
				u.instalacoes.remove(user);
				continue;
			}
			if (inst == null) inst = criar(u, user);
			if (ativo == 80) inst.put("ativo", 0);
			else if (ativo == 81) inst.remove("ativo");
			doApp.put(user, p);
		}
		JSONArray lista = new JSONArray();
		for (JSONObject inst : u.instalacoes.values()) {
			JSONObject app = doApp.get(inst.getString("user"));
			JSONObject r = new JSONObject().put("user", inst.getString("user")).putOpt("ativo", inst.opt("ativo"));
			for (String[] parte : PARTES) {
				int versao = inst.optInt(parte[0], -1);
				// only the parts newer than the app's copy
				if (versao >= 0 && (app == null || !app.has(parte[0]) || app.getInt(parte[0]) < versao))
					r.put(parte[0], versao).putOpt(parte[1], inst.opt(parte[1]));
			}
			lista.put(r);
		}
		return raiz(u).put("instalacoes", lista);
	}

	private JSONObject salvarConfigs(Usuario u, JSONObject pedido) throws JSONException {
		JSONArray lista = new JSONArray();
		JSONArray enviadas = pedido.optJSONArray("instalacoes");
		for (int i = 0; enviadas != null && i < enviadas.length(); i++) {
			JSONObject p = enviadas.getJSONObject(i);
			String user = p.getString("user");
			JSONObject inst = u.instalacoes.get(user);
			if (inst == null) inst = criar(u, user);
			JSONObject r = new JSONObject().put("user", user);
			for (String[] parte : PARTES) {
				if (!p.has(parte[1]) && (parte[2] == null || !p.has(parte[2]))) continue;
				if (parte[3] == null) {
					// instalacao keeps the server-only keys (owner, temCloud, nick...)
					JSONObject dados = parte[1].equals("instalacao") ? inst.optJSONObject(parte[1]) : null;
					if (dados == null) dados = new JSONObject();
					JSONObject novos = p.getJSONObject(parte[1]);
					for (java.util.Iterator<String> it = novos.keys(); it.hasNext(); ) {
						String k = it.next();
						dados.put(k, novos.get(k));
					}
					inst.put(parte[1], dados);
				} else {
					JSONArray itens = p.has(parte[2]) ? new JSONArray() : inst.optJSONArray(parte[1]);
					if (itens == null) itens = new JSONArray();
					JSONArray novos = p.optJSONArray(parte[1]);
					for (int j = 0; novos != null && j < novos.length(); j++) {
						JSONObject item = novos.getJSONObject(j);
						int k = 0;
						while (k < itens.length() && !String.valueOf(itens.getJSONObject(k).opt(parte[3])).equals(String.valueOf(item.opt(parte[3])))) k++;
						itens.put(k, item);
					}
					inst.put(parte[1], itens);
				}
				int versao = inst.optInt(parte[0], 0) + 1;
				inst.put(parte[0], versao);
				r.put(parte[0], versao);
			}
			lista.put(r);
		}
		return raiz(u).put("instalacoes", lista);
	}

	private JSONObject consultarMenuProg(JSONObject pedido) throws JSONException {
		JSONArray eqtos = seed.getJSONArray("equipamentos");
		JSONArray equipamentos = new JSONArray(), menus = new JSONArray(), webviews = new JSONArray();
		Map<Integer, JSONObject> menusUsados = new LinkedHashMap<>();
		boolean apenasNome = pedido.optInt("eqtosApenasNome") == 1;
		JSONArray modelos = pedido.optJSONArray("equipamentos");
		for (int i = 0; i < eqtos.length(); i++) {
			JSONObject eq = eqtos.getJSONObject(i);
			boolean quer;
			if (modelos != null) {
				quer = false;
				JSONArray modelosEqto = eq.getJSONArray("modelosEqto");
				for (int j = 0; j < modelos.length(); j++)
					for (int k = 0; k < modelosEqto.length(); k++)
						quer |= modelos.getJSONObject(j).optInt("modelo") == modelosEqto.getJSONObject(k).getInt("modelo")
								&& modelos.getJSONObject(j).optBoolean("central") == modelosEqto.getJSONObject(k).optBoolean("central");
			} else
				quer = pedido.has("idEqto") && pedido.getInt("idEqto") == eq.getInt("idEqto");
			if (!quer) continue;
			JSONObject info = new JSONObject(eq.toString());
			info.remove("submenus");
			info.remove("versaoEqto");
			if (modelos != null || pedido.optInt("versaoModelo", -1) != eq.getInt("versaoModelo"))
				equipamentos.put(info);
			if (!apenasNome && (modelos != null || pedido.optInt("versaoEqto", -1) != eq.getInt("versaoEqto"))) {
				menus.put(new JSONObject().put("idEqto", eq.getInt("idEqto")).put("versaoEqto", eq.getInt("versaoEqto"))
						.put("submenus", eq.getJSONArray("submenus")));
				usarMenus(eq.getJSONArray("submenus"), menusUsados);
			}
		}
		if (pedido.has("idMenu")) {
			Map<Integer, JSONObject> todos = new HashMap<>();
			for (int i = 0; i < eqtos.length(); i++)
				usarMenus(eqtos.getJSONObject(i).getJSONArray("submenus"), todos);
			JSONObject menu = todos.get(pedido.getInt("idMenu"));
			if (menu != null) {
				menusUsados.put(menu.getInt("idMenu"), menu);
				if (pedido.optInt("versaoMenu", -1) != menu.getInt("versaoMenu")
						|| pedido.optInt("idWebview", -1) != menu.optInt("idWebview", -1))
					menus.put(menu);
			}
		}
		// every page named by the menus sent; the app downloads only newer versions
		JSONArray todas = seed.getJSONArray("webviews");
		for (JSONObject menu : menusUsados.values())
			for (int i = 0; i < todas.length(); i++)
				if (menu.optInt("idWebview", -1) == todas.getJSONObject(i).getInt("idWebview"))
					webviews.put(todas.getJSONObject(i));
		return new JSONObject().put("equipamentos", equipamentos).put("menus", menus).put("webviews", webviews);
	}

	private static void usarMenus(JSONArray submenus, Map<Integer, JSONObject> usados) throws JSONException {
		for (int i = 0; submenus != null && i < submenus.length(); i++) {
			JSONObject menu = submenus.getJSONObject(i);
			usados.put(menu.getInt("idMenu"), menu);
			usarMenus(menu.optJSONArray("submenus"), usados);
		}
	}

	private byte[] pagina(String arquivo) throws Exception {
		JSONArray todas = seed.getJSONArray("webviews");
		for (int i = 0; i < todas.length(); i++)
			if (todas.getJSONObject(i).getString("arquivo").equals(arquivo))
				return Files.readAllBytes(new File(PASTA, arquivo).toPath());
		return null;
	}

	private JSONObject listarMensagens(Usuario u, JSONObject pedido) throws JSONException {
		String user = pedido.optString("user");
		if (!u.instalacoes.containsKey(user))
			return erro("Alarme " + user + " nao pertence ao usuario", null);
		JSONArray eventos = seed.getJSONObject("mensagens").optJSONArray(user);
		int primeira = pedido.optInt("primeiraMensagem", -1);
		JSONArray pagina = new JSONArray();
		// events are kept newest first; a page holds those older than primeira (all for -1)
		for (int i = 0; eventos != null && i < eventos.length() && pagina.length() < PAGINA_MENSAGENS; i++)
			if (primeira < 0 || eventos.getJSONObject(i).getInt("idMensagem") < primeira)
				pagina.put(eventos.getJSONObject(i));
		return new JSONObject().put("mensagens", pagina);
	}

	private JSONObject comando(Usuario u, JSONObject pedido) throws JSONException {
		String numSerie = pedido.optString("numSerie");
		if (!u.instalacoes.containsKey(numSerie + "@cloud") && !u.instalacoes.containsKey(numSerie))
			return erro("Alarme " + numSerie + " nao pertence ao usuario", null);
		byte[] resposta;
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			resposta = PacoteComandoUDP.executar(socket, enderecoCentral, serieCentral, chaveCentral, authCentral,
					ByteUtil.fromHexString(pedido.getString("pacote")));
		} catch (AppException | IOException e) {
			// module offline: CommRemotaCDxFF [01]
			resposta = new byte[]{(byte) 0xFF, 0, 1, 1};
		}
		return new JSONObject().put("pacote", ByteUtil.toHexString(resposta));
	}

	private static JSONObject erro(String resposta, String param2) throws JSONException {
		return new JSONObject().put("erro", new JSONObject().put("resposta", resposta).putOpt("param2", param2));
	}
}
