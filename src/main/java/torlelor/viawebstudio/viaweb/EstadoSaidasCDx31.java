package torlelor.viawebstudio.viaweb;

import android.util.SparseArray;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

//Pedido do estado dos status das saidas
class EstadoSaidasCDx31 extends BaseCampoDados
{
	private byte periferico;

	/**
	 * primeiraPGM/qtdMaxPGMs hold a PGM range not yet shifted past the sirens; it is turned into
	 * an output range in preencherByteArray.
	 */
	private int primeiraSaida, qtdMax, primeiraPGM, qtdMaxPGMs;
	private InstalacaoData install;
	private SaidaStatus[] saidasStatus;
	
	EstadoSaidasCDx31( byte periferico, int primeiraSaida, int qtdMax )
	{
		super( (byte)0x31 );
		this.periferico = periferico;
		this.primeiraSaida = primeiraSaida;
		this.qtdMax = qtdMax;
		primeiraPGM = 0;
		qtdMaxPGMs = 0;
		install = null;
		protocoloNovo = true;
	}
	
	EstadoSaidasCDx31( int primeiraSaida, int qtdMax )
	{
		this( (byte)0, primeiraSaida, qtdMax );
	}
	
	EstadoSaidasCDx31( byte periferico, int primeiraPGM, int qtdMaxPGMs, InstalacaoData install )
	{
		super( (byte)0x31 );
		this.periferico = periferico;

		// With a known siren count the PGM range becomes outputs now. Example: 2 sirens and PGM 1
		// give output 3. Otherwise install is kept so the count can be read at send time.
		Integer qtdeSirenes = install.getQtdeSirenes();
		if( qtdeSirenes != null )
		{
			//Com qtde de sirenes conhecida, consideramos SO OS RELES reais
			primeiraSaida = primeiraPGM+qtdeSirenes;
			qtdMax = qtdMaxPGMs;
			this.primeiraPGM = 0;
			this.qtdMaxPGMs = 0;
			this.install = null;
		}
		else
		{
			//Vai considerar sirenes e reles
			primeiraSaida = 0;
			qtdMax = 0;
			this.primeiraPGM = primeiraPGM;
			this.qtdMaxPGMs = qtdMaxPGMs;
			this.install = install;
		}
		protocoloNovo = true;
	}

	@Override
	boolean anexarCampoDados( BaseCampoDados outro )
	{
		if( outro.getClass() == EstadoSaidasCDx31.class )
		{
			EstadoSaidasCDx31 uma = (EstadoSaidasCDx31)outro;
			if( uma.periferico == periferico )
			{
				//Calcula a primeira e a ultima saida (incluindo PGMs, se presente)
				int primeiraSaida, primeiraPGM, qtdSaidas, qtdPGMs;
				// A start of 0 counts as unset on either side, so the other side's start wins.
				// Example: 0+0 merged with 4+2, or 4+2 with 0+0, gives 4+2, because the end is the
				// larger of 0 and 6.
				primeiraSaida = ( this.primeiraSaida == 0 || uma.primeiraSaida != 0 && this.primeiraSaida >= uma.primeiraSaida ? uma.primeiraSaida : this.primeiraSaida );
				qtdSaidas = (this.primeiraSaida+this.qtdMax>uma.primeiraSaida+uma.qtdMax ? this.primeiraSaida+this.qtdMax : uma.primeiraSaida+uma.qtdMax) - primeiraSaida;
				this.primeiraSaida = primeiraSaida;
				this.qtdMax = qtdSaidas;
				// The same rule merges the pending PGM ranges separately from the output ranges.
				primeiraPGM = ( this.primeiraPGM == 0 || uma.primeiraPGM != 0 && this.primeiraPGM >= uma.primeiraPGM ? uma.primeiraPGM : this.primeiraPGM );
				qtdPGMs = (this.primeiraPGM+this.qtdMaxPGMs>uma.primeiraPGM+uma.qtdMaxPGMs ? this.primeiraPGM+this.qtdMaxPGMs : uma.primeiraPGM+uma.qtdMaxPGMs) - primeiraPGM;
				this.primeiraPGM = primeiraPGM;
				this.qtdMaxPGMs = qtdPGMs;
				//Se receptor tem referencia, copia
				if( uma.install != null )
					this.install = uma.install;
				return true;
			}
		}
		
		return super.anexarCampoDados(outro);
	}
	
	@Override
	int getSingleByteArraySize()
	{
		//Custo base, mais 5 (1 byte para dispositivo e 4(2+2) bytes para de definicao da faixa)
		return super.getSingleByteArraySize()+5;
	}

	@Override
	int preencherByteArray( byte[] data, int offset )
	{
		int pos = super.preencherByteArray( data, offset );
		
		//So preenchemos uma saida especifica, senao vale zero
		data[ pos++ ] = periferico;
		
		//Se ha PGMs, atualiza as SAIDAS para considerar PGMs tb (e zera os campos de PGMs)
		if( qtdMaxPGMs > 0 )
		{
			//Se ha instalacao, usa a qtde de sirenes atual
			Integer qtdeSirenes = ( install != null ? install.getQtdeSirenes() : null );
			// An unknown siren count is treated as 0, so PGM numbers are sent as output numbers
			// unchanged.
			if( qtdeSirenes == null )
				qtdeSirenes = 0;
			int primeiraSaida, qtdSaidas, saidaFinal;
			// Example: PGM 1+2 with 2 sirens gives 3..4. Merged with outputs 5+3 (end 8), the
			// result is 3+5.
			saidaFinal = primeiraPGM+qtdeSirenes;
			primeiraSaida = ( this.primeiraSaida == 0 || this.primeiraSaida >= saidaFinal ? saidaFinal : this.primeiraSaida );
			qtdSaidas = (this.primeiraSaida+this.qtdMax>saidaFinal+qtdMaxPGMs ? this.primeiraSaida+this.qtdMax : saidaFinal+qtdMaxPGMs) - primeiraSaida;
			this.primeiraSaida = primeiraSaida;
			this.qtdMax = qtdSaidas;
			// The PGM fields are cleared so a second fill does not shift the range again. After
			// filling, toDebugString shows the merged output range.
			this.primeiraPGM = 0;
			this.qtdMaxPGMs = 0;
			this.install = null;
		}
		data[ pos++ ] = ByteUtil.getMSB( primeiraSaida );
		data[ pos++ ] = ByteUtil.getLSB( primeiraSaida );
		data[ pos++ ] = ByteUtil.getMSB( qtdMax );
		data[ pos++ ] = ByteUtil.getLSB( qtdMax );

		return pos;
	}

	@Override
	StringBuilder toDebugString()
	{
		//noinspection StringBufferReplaceableByString
		return super.toDebugString().append( '(' ).append( primeiraSaida ).append( '+' ).append( qtdMax ).append( '/' ).append( primeiraPGM ).append( '+' ).append( qtdMaxPGMs ).append( ')' );
	}

	EstadoSaidasCDx31( byte[] data, int offset ) throws AppException
	{
		super( (byte)0x31, data, offset );
		int pos = (offset+super.getSingleByteArraySize());
		
		if( tamanhoRecebido < 3 )
			throw new AppException( "Formato invalido" );
		
		periferico = data[ pos ];
		// The reply header is periferico plus the first output in 2 bytes. Each output then takes
		// 5 bytes: status, voltage (2) and consumption (2).
		primeiraSaida = ByteUtil.getInt( data[ pos+1 ], data[ pos+2 ] );
		//Aloca com base na quantidade preenchida conforme pedido
		qtdMax = (tamanhoRecebido - 3)/5;
		//Sem tratar PGMs aqui...
		primeiraPGM = 0;
		qtdMaxPGMs = 0;
		install = null;
		saidasStatus = new SaidaStatus[ qtdMax ];
		//Cada saida vem com seu bloco de 5 bytes
		for( int i = 3; i+4 < tamanhoRecebido; i += 5 )
		{
			int index = (i-3)/5;
			// 65535 means the voltage is unknown and is stored as -1.
			int tensao = ByteUtil.getInt( data[pos+i+1], data[pos+i+2]);
			SaidaStatus status;
			status = new SaidaStatus(
				primeiraSaida+index,
					( data[ pos+i ] & (1<<0) ) != 0,				//Aberto
					( data[ pos+i ] & (1<<1) ) != 0,				//Em curto
					( data[ pos+i ] & (1<<2) ) != 0,				//Acionada
				( ( data[ pos+i ] & (1<<7) ) != 0 ),			//Tensao inconsistente
				( tensao == 65535 ? -1 : tensao ),				//Tensao
				ByteUtil.getInt( data[pos+i+3], data[pos+i+4])	//Consumo
			);
			//Se retornou 65535, eh porque nao sabe a tensao
			if( status.tensao == 65535 )
				status.tensao = -1;
			saidasStatus[ index ] = status;
		}
		
		protocoloNovo = true;
	}
	
	@Override
	Boolean processarResposta( BaseCampoDados request, InstalacaoData install, Log log )
	{
		log.write( "Resposta de um EstadoSaidas %s",toString() );

		//Atualiza dados da instalacao conforme realizado
		if( install.saidasStatus == null )
			install.saidasStatus = new SparseArray<>();
		// Entries are keyed by output number, so existing ones are overwritten and outputs outside
		// this reply are kept.
		for( SaidaStatus status : saidasStatus )
			install.saidasStatus.put( status.saida, status );

		//Nao eh caso de execucao
		return null;
	}
}
