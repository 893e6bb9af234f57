package torlelor.viawebstudio.viaweb;

import java.util.Calendar;
import java.util.GregorianCalendar;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.Log;

//Comando para programar o relogio interno da central
class ExecProgHoraCD extends ExecComandoCDx06
{
	private GregorianCalendar dataHora;
	
	ExecProgHoraCD( GregorianCalendar dataHora )
	{
		super( (byte)5 );
		this.dataHora = dataHora;
	}
	
	@Override
	int getSingleByteArraySize()
	{
		//Custo base, mais 6
		return super.getSingleByteArraySize()+6;
	}
	
	@Override
	int preencherByteArray( byte[] data, int offset )
	{
		int pos = super.preencherByteArray( data, offset );
		
		// The year is sent as an offset from 2000, which fits one byte for years 2000..2255.
		data[ pos++ ] = (byte)(dataHora.get( Calendar.YEAR)-2000);
		// The high nibble holds DAY_OF_WEEK (1..7) and the low nibble holds the month made
		// 1-based. Example: Tuesday in March gives 0x33.
		data[ pos++ ] = (byte)(dataHora.get( Calendar.DAY_OF_WEEK )<<4 | (dataHora.get( Calendar.MONTH )+1));
		data[ pos++ ] = (byte)dataHora.get( Calendar.DATE );
		data[ pos++ ] = (byte)dataHora.get( Calendar.HOUR_OF_DAY );
		data[ pos++ ] = (byte)dataHora.get( Calendar.MINUTE );
		data[ pos++ ] = (byte)dataHora.get( Calendar.SECOND );

		return pos;
	}

	@Override
	Boolean processarResposta( InstalacaoData install, Log log )
	{
		//Invoca sobrecarregado
		Boolean resultado = super.processarResposta( install, log );
		
		//Somente se foi com sucesso, determina o drift para fixarmos o horario
		if( resultado == null || resultado )
		{
			//Assume metade do drift
			install.driftHorario = (dataHora.getTimeInMillis()-System.currentTimeMillis())/2;

			//Resets some dependent stuff (vai poder identificar o dia da semana novamente)
			if( install.driftDiaSemana != null )
				install.driftDiaSemana = 0;

			//E vai poder escolher o formato do ano conforme dispositivo
			if( install.temSuporteAno == null )
				install.temSuporteAno = false;
		}

		return resultado;
	}
}
