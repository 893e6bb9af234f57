package torlelor.viawebstudio.gui.conexoes;

import android.os.Handler;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;
import torlelor.viawebstudio.util.ICancelavel;
import torlelor.viawebstudio.viaweb.CommandControl;

/**
 * Bloco com horário do alarme, para ajustar horário de acordo com o smartphone.<p/>
 *
 * <li>Exibe na ajuda1 a data e horário atuais do alarme, atualizados a cada segundo
 *
 */
class HorarioBloco extends SpinIconeBloco implements Runnable, ICancelavel {
	static final String ID="HorarioBloco";
	private Handler timerHandler;
	/**
	 * Both flags drive the spinner. They are cleared only by verificarConclusaoProgramacao, and
	 * estaConsultando also once the drift is known.
	 */
	private boolean estaConsultando, estaProgramando;
	private DateFormat dateFormat, weekdayFormat;

	HorarioBloco(BaseConexoesActivity activity) {
		super(activity, 220, activity.getString(R.string.Ajustar_horario_do_alarme));
		icone=R.drawable.ic_bloco_horario;
		estaConsultando=false;
		estaProgramando=false;
		refreshBloco();
	}

	@Override
	public boolean refreshBloco() {
		BaseConexoesActivity baseActivity=(BaseConexoesActivity)weakActivity.get();
		if (baseActivity==null) return false;
		boolean modificado=false, enabledBool=false;
		String horarioAlarmeStr=null;
		// Não mostra data e hora se não tiver conectado a um periférico
		if (baseActivity.commandControl!=null && baseActivity.perifericoPrincipal!=null) {
			// Suporta protocolo com ano no horário?
			if (baseActivity.install.temSuporteAno==null) {
				// Ainda não sabe, consulta o horário do periférico
				if (!estaConsultando) {
					// Dispara a consulta
					if (baseActivity.commandControl.obterHorario(baseActivity.perifericoPrincipal.endereco)) {
						// Set only when the query was dispatched; otherwise the branch below marks
						// the year as unsupported in the same pass.
						estaConsultando=true;
					}
				}
				// Consulta em andamento?
				if (estaConsultando) horarioAlarmeStr=baseActivity.getString(R.string.Consultando_horario_do_alarme);
				else {
					// Não possui suporte a protocolo com data e hora
					baseActivity.install.temSuporteAno=false;
					// The query could not be sent, so the button stays enabled and the time can
					// still be set.
					enabledBool=true;
				}
			} else if (baseActivity.install.driftHorario!=null) {
				// Habilita o botão se a diferença de horário passar de um minuto
				estaConsultando=false;
				// Enabled only beyond one minute either way: a drift of -90000 ms enables it,
				// while 45000 ms or exactly 60000 ms does not.
				enabledBool=baseActivity.install.driftHorario>60 * 1000
					|| baseActivity.install.driftHorario<-60 * 1000;
				// Formato da data exibida
				if (dateFormat==null) {
					// Possui nome do dia da semana?
					String datePattern=null;
					if (baseActivity.install.driftDiaSemana!=null
							&& baseActivity.install.driftDiaSemana==0) {
						// Formato da data com nome do dia da semana já embutido, com ou sem ano
						datePattern=baseActivity.getString(baseActivity.install.temSuporteAno ?
							R.string._DDDD_DD_de_MMMM_de_AAAA_HHMMSS :
							R.string._DDDD_DD_de_MMMM_HHMMSS);
					} else {
						// Formato da data sem nome do dia da semana, que é formatado em separado
						datePattern=baseActivity.getString(baseActivity.install.temSuporteAno ?
							R.string._DD_de_MMMM_de_AAAA_HHMMSS :
							R.string._DD_de_MMMM_HHMMSS);
					}
					// Built once and kept; later changes to temSuporteAno or driftDiaSemana do not
					// rebuild the pattern.
					dateFormat=new SimpleDateFormat(datePattern);
				}
				// Mantém formato para exibir o nome do dia da semana antes da data
				if (baseActivity.install.driftDiaSemana!=null
						&& baseActivity.install.driftDiaSemana!=0) {
					if (weekdayFormat==null)
						weekdayFormat=new SimpleDateFormat("EEEE, ");
				} else weekdayFormat=null;
				// Calcula a data/hora atual do alarme
				Calendar alarmCal=GregorianCalendar.getInstance();
				// Alarm time is phone time plus the drift, so a drift of 120000 ms shows the alarm
				// two minutes ahead.
				alarmCal.setTimeInMillis(System.currentTimeMillis()+baseActivity.install.driftHorario);
				horarioAlarmeStr=dateFormat.format(alarmCal.getTime());
				if (baseActivity.install.driftDiaSemana!=null
						&& baseActivity.install.driftDiaSemana!=0) {
					// The date is formatted before this shift, so only the weekday name moves;
					// with driftDiaSemana 2 on a Monday it reads Wednesday.
					alarmCal.add(Calendar.DAY_OF_WEEK,baseActivity.install.driftDiaSemana);
					horarioAlarmeStr=weekdayFormat.format(alarmCal.getTime())+horarioAlarmeStr;
				}
				// Inicia atualizador de 1/1s para ajuda1, sincronizando com atualização do smartphone
				if (timerHandler==null) {
					// Created on the refreshing thread, so run() executes there; a non-null
					// handler keeps a single update chain.
					timerHandler=new Handler();
					// Registra para cancelar mensagem pendente em cancelar()
					baseActivity.registrarCancelavel(this);
					// Calcula o tempo para chamar run() na primeira vez, na virada do próximo
					//	segundo, para ficar sincronizado com a data/hora do smartphone
					long delayMs=1000 - (alarmCal.getTimeInMillis() % 1000);
					// Se faltar menos de 250ms para a virada, espera o segundo seguinte
					if (delayMs<250) delayMs+=1000;
					// Example: alarm at .900 s gives 100 ms, which is under 250, so it waits 1100
					// ms; at .300 s it waits 700 ms.
					timerHandler.postDelayed(this,delayMs);
				}
			} else {
				// Diferença de horário desconhecida, deixa o botão habilitado
				enabledBool=true;
			}
		}
		// Mudou o texto da ajuda1?
		if ((ajuda1==null && horarioAlarmeStr!=null) || (ajuda1!=null && !ajuda1.equals(horarioAlarmeStr))) {
			modificado=true;
		}
		ajuda1=horarioAlarmeStr;
		// Exibe spin de "Consultando..." ou "Programando..."
		if (spinGirando!=(estaConsultando || estaProgramando)) {
			spinGirando=estaConsultando || estaProgramando;
			modificado=true;
		}
		// Troca o estado do textview com nome do bloco
		if (enabled!=enabledBool) {
			enabled=enabledBool;
			modificado=true;
		}
		return modificado;
	}

	/**
	 * Atualiza a ajuda1 com a data recém atualizada, e agenda o próximo update para 1/1s,
	 * sincronizando com o smartphone.
	 */
	public void run() {
		BaseConexoesActivity baseActivity=(BaseConexoesActivity)weakActivity.get();
		// Returning here stops the chain, since run() is not rescheduled and timerHandler stays
		// set.
		if (baseActivity==null || baseActivity.install==null
				|| baseActivity.install.driftHorario==null || dateFormat==null) return;
		// Calcula a data/hora atual do alarme
		Calendar alarmCal=GregorianCalendar.getInstance();
		alarmCal.setTimeInMillis(System.currentTimeMillis()+baseActivity.install.driftHorario);
		String alarmTS=dateFormat.format(alarmCal.getTime());
		if (baseActivity.install.driftDiaSemana!=null
				&& baseActivity.install.driftDiaSemana!=0
				&& weekdayFormat!=null) {
			alarmCal.add(Calendar.DAY_OF_WEEK,baseActivity.install.driftDiaSemana);
			alarmTS=weekdayFormat.format(alarmCal.getTime())+alarmTS;
		}
		super.refreshAjuda1(alarmTS);
		// Programa o próximo update para a virada do segundo, entre 0,25s e 1,25s
		if (timerHandler!=null) {
			// Same delay rule as the first post, keeping updates on the alarm's second boundary.
			long delayMs=1000 - (alarmCal.getTimeInMillis() % 1000);
			if (delayMs<250) delayMs+=1000;
			timerHandler.postDelayed(this,delayMs);
		}
	}

	/**
	 * Programa horário local na central.
	 */
	public void onClick(View v) {
		BaseConexoesActivity baseActivity=(BaseConexoesActivity)weakActivity.get();
		CommandControl commandControl=baseActivity!=null ? baseActivity.commandControl : null;
		if (baseActivity==null || commandControl==null) return;
		baseActivity.log.write("Bloco de Horario clicado, ajustando horario do alarme");
		// Seta variável para mostrar spin girando enquanto programa
		estaProgramando=true;
		// Chama CommandControl para programar o horário
		commandControl.acertarHorario();
		// Atualiza spin ao lado direito do ícone para indicar que alguma coisa está ocorrendo
		Config config=baseActivity.memoryStorage.getConfig();
		// estaProgramando is set before this refresh so the spinner already appears.
		if (config!=null) baseActivity.refreshBlocos(config);
		else baseActivity.log.write("Erro: nao pode dar refresh porque config is null!");
	}

	/**
	 * Encerra a consulta ou programação em andamento.
	 */
	void verificarConclusaoProgramacao() {
		estaConsultando=false;
		estaProgramando=false;
		BaseConexoesActivity baseActivity=(BaseConexoesActivity)weakActivity.get();
		if (baseActivity==null || baseActivity.install==null) return;
		// Se a consulta não informou suporte a ano, assume que não há suporte
		if (baseActivity.install.temSuporteAno==null) {
			// Setting false lets refreshBloco stop querying and move on to the drift branch or
			// enable the button.
			baseActivity.install.temSuporteAno=false;
		}
	}

	public void cancelar() {
		// Cancela o update periódico da data/hora
		if (timerHandler!=null) {
			timerHandler.removeCallbacks(this);
			// Nulling the handler lets the next refreshBloco start a new chain.
			timerHandler=null;
		}
	}

	protected String getID() {
		return ID;
	}
}
