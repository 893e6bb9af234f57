/*
 * Chooses how to reach the alarm for a command run and, after a successful run, may perform the
 * external-port check (test 20) and notify a GUI callback. criarComunicador builds a
 * ComunicadorDirect for internal or external addresses, or defers to the base class for cloud
 * access. commandControlFinish runs after the base finish step: with a live activity, a successful
 * run and the new protocol, it sends a RecursosCDx20 over a test communicator, then posts
 * onTeste20Finish to the UI thread unless cancelled, and clears the forcing flags.
 */
package torlelor.viawebstudio.viaweb;

import java.lang.ref.WeakReference;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.comunicacao.Reachability;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.config.TipoConexaoDirect;
import torlelor.viawebstudio.config.TipoConexaoIP;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.direct.ComunicadorDirect;
import torlelor.viawebstudio.gui.BaseActivity;

public class CommandControl extends BaseCommandControl {

	/**
	 * Held weakly so this object does not keep the callback alive; once it is collected, get()
	 * yields null and no notification is posted.
	 */
	private WeakReference<Teste20Callbacks> teste20Callbacks;
	/**
	 * When true, test 20 runs over a BRIDGE ComunicadorDirect instead of one derived from the
	 * current communicator, and a missing activity or callback is logged as an error.
	 */
	private boolean forcarTeste20;
	
	public CommandControl(InstalacaoData install, Reachability reachability, Config config, Log log) {
		super(install, reachability, config, log);
		forcarTeste20 = false;
	}
	
	//teste da porta externa (teste 20) solicitado pela gui
	public void realizarTesteExterno(Teste20Callbacks callbacks) {
		// Also sets the inherited forcarExecucao flag; both flags are reset at the end of
		// commandControlFinish when an activity is still available.
		adotarTeste20(callbacks);
		forcarTeste20 = true;
		forcarExecucao = true;
	};
	
	//registra quem sera avisado ao fim do teste da porta externa (teste 20)
	public void adotarTeste20(Teste20Callbacks callbacks) {
		teste20Callbacks = new WeakReference<Teste20Callbacks>(callbacks);
	}

	/**
	 * Drops the callback reference only when the base cancel set cancelarTarefa, so a cancelled
	 * run never reaches onTeste20Finish.
	 */
	@Override
	public void cancelar(BaseActivity context) {
    	super.cancelar(context);
		if (cancelarTarefa) {
			teste20Callbacks = null;
		}
	}
	
	@Override
	IExecutaComando criarComunicador() throws AppException {
    	TipoConexaoIP tipoConexao = install.getTipoConexao(reachability, log);
    	switch (tipoConexao) {
		case CONEXAO_INTERNA: //configurado endereco interno
			return criarComunicadorDirect(false);
		case CONEXAO_EXTERNA: //configurado endereco e porta externos
			return criarComunicadorDirect(true);
		// The cloud connection is used here even when the installation also has a Direct key; this
		// branch only changes the log message.
		case VIA_ALARMENET:
		    if (install.temDirect()) {
		    	log.write("Instalacao tem chave Direct mas ultima conexao foi Cloud: optamos pelo Cloud");
			} else {
				log.write("Instalacao nao tem chave Direct, vamos de Cloud/Alarmenet");
			}
		    return super.criarComunicador();
		case SEM_CONEXAO:
			log.write("Erro: sem conexao com a rede");
			throw new AppException(R.string.Sem_conexao_com_a_rede);
		// Covers any other connection type, meaning the external address or port has not been
		// configured.
		default:
			log.write("Erro: falta configurar endereco ou porta externa");
			throw new AppException(R.string.Este_alarme_nao_esta_configurado_para_acesso_pela_internet);
		}
	}
    
	/**
	 * Fails with an AppException when the activity reference is unset or already collected,
	 * because the communicator needs its base context.
	 */
	private ComunicadorDirect criarComunicadorDirect(boolean externa) throws AppException {
    	BaseActivity activity = null;
    	if (this.activity != null) {
    		activity = this.activity.get();
    	}
        if (activity == null) {
        	log.write("Erro: tentando criar ComunicadorDirect mas o activity is null!");
        	throw new AppException("Activity is null");
        }
        log.write("Usando conexao Direct %s", externa ? "externa" : "interna");
		TipoConexaoDirect tipoConexao;
    	if (externa) {
    		tipoConexao = TipoConexaoDirect.EXTERNA_UDP;
		} else {
    		// Internal connections use IPv6 only when the installation has an IPv6 address;
    		// external ones always use UDP.
    		if (install.getEnderecoIPv6() == null) { //sem endereco IPv6
    			tipoConexao = TipoConexaoDirect.INTERNA_IPv4;
    		} else {
    			tipoConexao = TipoConexaoDirect.INTERNA_IPv6;
    		}
		}
        return new ComunicadorDirect(install, tipoConexao, false, config, log, activity.getBaseContext());
	}
	
	@Override
	void commandControlFinish(boolean sucesso) {
		super.commandControlFinish(sucesso);
		
		BaseActivity activity = null;
		if (this.activity != null) {
			activity = this.activity.get();
		}
		// Returning here skips the reset of forcarTeste20 and forcarExecucao at the end of this
		// method.
		if (activity == null) {
			if (sucesso || forcarTeste20) {
				log.write("Erro: tentando efetuar teste de porta externa mas o activity is null!");
			}
			return;
		} else {
			if (sucesso) {
				Boolean protocoloNovo = install.getProtocoloNovo();
				// A null protocol flag is treated like the old protocol, so no test is made.
				if (protocoloNovo != null && protocoloNovo) {
					IExecutaComando comunicadorTeste20 = null;
					if (forcarTeste20) {
						comunicadorTeste20 = new ComunicadorDirect(install, TipoConexaoDirect.BRIDGE, true, config, log, activity.getBaseContext());
					} else {
						if (comunicador != null) {
							// The current communicator may return null, in which case test 20 is
							// skipped.
							comunicadorTeste20 = comunicador.criarComunicadorTeste20(activity.getBaseContext());
						}
					}
					if (comunicadorTeste20 != null) {
						try {
							BaseCampoDados comando = new RecursosCDx20();
							log.write("Iniciando teste de porta externa enviando pacote %s", comando.toString());
							BaseCampoDados resposta = comunicadorTeste20.executarComando(comando);
							// The Boolean result is not used; the call only lets the reply update
							// the installation data.
							resposta.processarResposta(comando, install, log);
						} catch (AppException e) {
							//falha no teste da porta externa eh ignorada
						}
						log.write("Encerrando teste de porta externa");
					}
				} else {
					log.write("Equipamento nao tem suporte ao protocolo novo, teste de porta externa desnecessario");
				}
			}
			if (!cancelarTarefa) {
				// Reads the field once into a local so that the null check and get() act on the
				// same reference, even if cancelar clears the field.
				WeakReference<Teste20Callbacks> teste20Callbacks = this.teste20Callbacks;
				final Teste20Callbacks call = teste20Callbacks != null ? teste20Callbacks.get() : null;
				if (call != null) {
					// onTeste20Finish is delivered on the UI thread, not on the thread that ran
					// the command.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							call.onTeste20Finish();
						}
					});
				} else if (forcarTeste20) {
					log.write("Erro: tentando retornar via onTeste20Finish mas callback is null!");
				}
			}
			forcarTeste20 = false;
			forcarExecucao = false;
		}
	}

	public interface Teste20Callbacks {
		public void onTeste20Finish();
	}

}
