package torlelor.viawebstudio.viaweb;

import android.util.SparseArray;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

//Pedido do estado dos status das particoes
class EstadoParticoesCDx32 extends BaseCampoDados
{
	private int qtdMax;
	private byte periferico;
	private int primeiraParticao;
	/**
	 * Filled only by the reply constructor; it stays null on request instances.
	 */
	private ParticaoStatus[] particoesStatus;
	
	EstadoParticoesCDx32( byte periferico, int primeiraParticao, int qtdMax )
	{
		super( (byte)0x32 );
		this.periferico = periferico;
		this.primeiraParticao = primeiraParticao;
		this.qtdMax = qtdMax;
		protocoloNovo = true;
	}

	EstadoParticoesCDx32( int primeiraParticao, int qtdMax )
	{
		this( (byte)0, primeiraParticao, qtdMax );
	}

	@Override
	boolean anexarCampoDados( BaseCampoDados outro )
	{
		if( outro.getClass() == EstadoParticoesCDx32.class )
		{
			EstadoParticoesCDx32 uma = (EstadoParticoesCDx32)outro;
			// Only requests for the same periferico merge; anything else goes to the base rule.
			if( uma.periferico == periferico )
			{
				//Calcula a primeira e a ultima particao
				int primeiraParticao, qtdParticoes;
				// The merge covers the union of both ranges, including any gap. Example: 1+4 and
				// 3+5 give 1+7, and 1+2 and 10+2 give 1+11.
				primeiraParticao = (this.primeiraParticao < uma.primeiraParticao ? this.primeiraParticao : uma.primeiraParticao);
				qtdParticoes = (this.primeiraParticao+this.qtdMax>uma.primeiraParticao+uma.qtdMax ? this.primeiraParticao+this.qtdMax : uma.primeiraParticao+uma.qtdMax) - primeiraParticao;
				this.primeiraParticao = primeiraParticao;
				this.qtdMax = qtdParticoes;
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
		
		//So preenchemos uma particao especifica, senao vale zero
		data[ pos++ ] = periferico;
		//E a faixa de particoes
		data[ pos++ ] = ByteUtil.getMSB( primeiraParticao );
		data[ pos++ ] = ByteUtil.getLSB( primeiraParticao );
		data[ pos++ ] = ByteUtil.getMSB( qtdMax );
		data[ pos++ ] = ByteUtil.getLSB( qtdMax );

		return pos;
	}

	@Override
	StringBuilder toDebugString()
	{
		return super.toDebugString().append( '(' ).append( primeiraParticao ).append( '+' ).append( qtdMax ).append( ')' );
	}
	
	EstadoParticoesCDx32( byte[] data, int offset ) throws AppException
	{
		super( (byte)0x32, data, offset );
		int pos = (offset+super.getSingleByteArraySize());
		
		if( tamanhoRecebido < 3 )
			throw new AppException( "Formato invalido" );
		
		periferico = data[ pos ];
		// The reply header is periferico plus the first partition in 2 bytes, followed by one
		// status byte per partition.
		primeiraParticao = ByteUtil.getInt( data[ pos+1 ], data[ pos+2 ] );
		
		//Aloca com base na quantidade preenchida conforme pedido
		qtdMax = tamanhoRecebido - 3;
		// Exactly 3 bytes received gives an empty array, so no status is updated.
		particoesStatus = new ParticaoStatus[ qtdMax ];
		
		//Cada particao vem com seu bloco de 1 byte
		for( int i = 3; i < tamanhoRecebido; i++ )
		{
			particoesStatus[ i-3 ] = new ParticaoStatus(
				primeiraParticao+i-3,
				( data[ pos+i ] & 1 ) != 0,
				( data[ pos+i ] & 2 ) != 0
			);
		}
		
		protocoloNovo = true;
	}
	
	@Override
	Boolean processarResposta( BaseCampoDados request, InstalacaoData install, Log log )
	{
		log.write( "Resposta de um EstadoParticoes %s",toString() );

		//Atualiza dados da instalacao conforme realizado
		if( install.particoesStatus == null )
			install.particoesStatus = new SparseArray<>();
		// Entries are keyed by partition number, so existing ones are overwritten and partitions
		// outside this reply are kept.
		for( ParticaoStatus status : particoesStatus )
			install.particoesStatus.put( status.particao, status );
		
		//Nao eh caso de execucao
		return null;
	}
}
