package torlelor.viawebstudio.viaweb;

import android.util.SparseArray;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

//Pedido do estado dos status das zonas
class EstadoZonasCDx30 extends BaseCampoDados
{
	private byte periferico;

	private int primeiraZona, qtdMax;
	/**
	 * Filled only by the reply constructor; it stays null on request instances.
	 */
	private ZonaStatus[] zonasStatus;
	
	EstadoZonasCDx30( byte periferico, int primeiraZona, int qtdMax )
	{
		super( (byte)0x30 );
		this.periferico = periferico;
		this.primeiraZona = primeiraZona;
		this.qtdMax = qtdMax;
		protocoloNovo = true;
	}

	/**
	 * Sends periferico 0, the value used when no specific device is targeted.
	 */
	EstadoZonasCDx30( int primeiraZona, int qtdMax )
	{
		this( (byte)0, primeiraZona, qtdMax );
	}

	@Override
	boolean anexarCampoDados( BaseCampoDados outro )
	{
		if( outro.getClass() == EstadoZonasCDx30.class )
		{
			EstadoZonasCDx30 uma = (EstadoZonasCDx30)outro;
			// Only requests for the same periferico merge; anything else goes to the base rule.
			if( uma.periferico == periferico )
			{
				//Calcula a primeira e a ultima zona
				int primeiraZona, qtdZonas;
				// The merge covers the union of both ranges, including any gap. Example: 10+5
				// (10..14) and 12+8 (12..19) give 10+10.
				primeiraZona = (this.primeiraZona < uma.primeiraZona ? this.primeiraZona : uma.primeiraZona);
				qtdZonas = (this.primeiraZona+this.qtdMax>uma.primeiraZona+uma.qtdMax ? this.primeiraZona+this.qtdMax : uma.primeiraZona+uma.qtdMax) - primeiraZona;
				this.primeiraZona = primeiraZona;
				this.qtdMax = qtdZonas;
				return true;
			}
		}
		
		return super.anexarCampoDados( outro );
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
		
		//So preenchemos uma zona especifica, senao vale zero
		data[ pos++ ] = periferico;
		//E a faixa de zonas
		data[ pos++ ] = ByteUtil.getMSB( primeiraZona );
		data[ pos++ ] = ByteUtil.getLSB( primeiraZona );
		data[ pos++ ] = ByteUtil.getMSB( qtdMax );
		data[ pos++ ] = ByteUtil.getLSB( qtdMax );

		return pos;
	}

	@Override
	StringBuilder toDebugString()
	{
		//noinspection StringBufferReplaceableByString
		return super.toDebugString().append( '(' ).append( primeiraZona ).append( '+' ).append( qtdMax ).append( ')' );
	}

	EstadoZonasCDx30( byte[] data, int offset ) throws AppException
	{
		super( (byte)0x30, data, offset );
		int pos = (offset+super.getSingleByteArraySize());
		
		if( tamanhoRecebido < 3 )
			throw new AppException( "Formato invalido" );
		
		periferico = data[ pos ];
		// The reply header is periferico plus the first zone in 2 bytes, followed by one status
		// byte per zone.
		primeiraZona = ByteUtil.getInt( data[ pos+1 ], data[ pos+2 ] );
		
		//Aloca com base na quantidade preenchida conforme pedido
		qtdMax = tamanhoRecebido - 3;
		// Exactly 3 bytes received gives an empty array, so no zone is updated.
		zonasStatus = new ZonaStatus[ qtdMax ];
		
		//Cada zona vem com seu bloco de 1 byte
		for( int i = 3; i < tamanhoRecebido; i++ )
		{
			// Bits 0..5 of each byte map to the flags in order, and bits 6..7 are ignored.
			zonasStatus[ i-3 ] = new ZonaStatus(
				primeiraZona+i-3,
				( data[ pos+i ] & (1<<0) ) != 0,	//Aberto
				( data[ pos+i ] & (1<<1) ) != 0,	//Em curto
				( data[ pos+i ] & (1<<2) ) != 0,	//Violada
				( data[ pos+i ] & (1<<3) ) != 0,	//Sensor falhou
				( data[ pos+i ] & (1<<4) ) != 0,	//Sensor inativo
				( data[ pos+i ] & (1<<5) ) != 0
			);
		}
		
		protocoloNovo = true;
	}
	
	@Override
	Boolean processarResposta( BaseCampoDados request, InstalacaoData install, Log log )
	{
		log.write( "Resposta de um EstadoZonas %s",toString() );

		//Atualiza dados da instalacao conforme realizado
		if( install.zonasStatus == null )
			install.zonasStatus = new SparseArray<>();
		// Entries are keyed by zone number, so existing ones are overwritten and zones outside
		// this reply are kept.
		for( ZonaStatus status : zonasStatus )
			install.zonasStatus.put( status.zona, status );
		
		//Nao eh caso de execucao
		return null;
	}
}
