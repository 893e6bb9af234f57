/*
 * Builds the calendar request (command 0x35) for one peripheral, parses the device's seven-byte
 * calendar reply, and turns it into clock and weekday offsets stored on the InstalacaoData. A
 * request carries only the peripheral byte after the base header. A reply is decoded in the
 * byte-array constructor and then passed to processarResposta, which compares the device time with
 * the phone's current time.
 */
package torlelor.viawebstudio.viaweb;

import java.util.Calendar;
import java.util.GregorianCalendar;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;

//retorna o calendário do equipamento e utiliza esse dado para atualizar o driftHorario e o driftDiaSemana da InstalacaoData local
class CalendarioCDx35 extends BaseCampoDados {
	private static final byte CMD = 0x35;
	private static final byte DIA_DESCONHECIDO = 15;
	private byte periferico, ano, diaSemana, mes, dia, hora, minuto, segundo;
	
	CalendarioCDx35(byte periferico) {
		super(CMD);
		this.periferico = periferico;
		// The values -1 for year and hour and 15 for weekday mark fields not yet received;
		// processarResposta treats ano == -1 and diaSemana == 15 as not reported by the device.
		ano = -1; diaSemana = DIA_DESCONHECIDO; mes = dia = 0; hora = -1; minuto = segundo = 0;
		protocoloNovo = true;
	}
	
	CalendarioCDx35() {
		this((byte) 0);
	}

	/**
	 * Any second calendar request is absorbed into this one, so only one is sent; if the two name
	 * different peripherals, the merged request falls back to peripheral 0.
	 */
	@Override
	boolean anexarCampoDados(BaseCampoDados novo) {
		if (novo.getClass() == CalendarioCDx35.class) {
			if (((CalendarioCDx35) novo).periferico != periferico) {
				periferico = 0; //periferico 0 é o padrão
			}
			return true;
		}
		return super.anexarCampoDados(novo);
	}

	@Override
	int getSingleByteArraySize() {
		return super.getSingleByteArraySize() + 1;
	}

	@Override
	int preencherByteArray(byte[] byteArray, int posInicial) {
		int pos = super.preencherByteArray(byteArray, posInicial);
		byteArray[pos] = periferico;
		pos++;
		return pos;
	}

	CalendarioCDx35(byte[] pacoteBruto, int posInicial) throws AppException {
		super(CMD, pacoteBruto, posInicial);
		posInicial += super.getSingleByteArraySize();
		// The reply layout is peripheral, year, a byte with the weekday in the high nibble and the
		// month in the low nibble, then day, hour, minute and second; e.g. a third byte of 0x3A
		// gives diaSemana 3 and mes 10.
		if (tamanhoRecebido >= 7) {
			periferico = pacoteBruto[posInicial];
			ano = pacoteBruto[posInicial + 1];
			diaSemana = (byte) ((pacoteBruto[posInicial + 2] >> 4) & 0x0F);
			mes = (byte) (pacoteBruto[posInicial + 2] & 0x0F);
			dia = pacoteBruto[posInicial + 3];
			hora = pacoteBruto[posInicial + 4];
			minuto = pacoteBruto[posInicial + 5];
			segundo = pacoteBruto[posInicial + 6];
			protocoloNovo = true;
		} else throw new AppException("Formato invalido");
	}

	@Override
	Boolean processarResposta(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
		log.write("Resposta de um Calendario %s", toString());
		Calendar agora = GregorianCalendar.getInstance();
		install.temSuporteAno = ano != -1; 
		// A two-digit year is offset from 2000, e.g. ano 24 gives 2024; without year support, the
		// phone's current year is assumed.
		int anoCompleto = install.temSuporteAno ? 2000 + ano : agora.get(Calendar.YEAR);
		// Calendar months are zero-based, hence mes - 1.
		Calendar horarioEquipamento = new GregorianCalendar(anoCompleto, mes - 1, dia, hora, minuto, segundo);
		// The drift is in milliseconds, and a positive value means the device clock is ahead of
		// the phone.
		install.driftHorario = horarioEquipamento.getTimeInMillis() - agora.getTimeInMillis();
		// Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the stored value is the
		// device's weekday code minus that number for the same date.
		if (diaSemana != DIA_DESCONHECIDO)
			install.driftDiaSemana = diaSemana - horarioEquipamento.get(Calendar.DAY_OF_WEEK);  
		else install.driftDiaSemana = null;
		return null;
	}

}
