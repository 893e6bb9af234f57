package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;

public class EstadoMeiosCDx33 extends BaseCampoDados
{
	private Integer nivelSinal;
	EstadoMeiosCDx33()
	{
		super( (byte)0x33 );
		nivelSinal = null;
		protocoloNovo = true;
	}

	@Override
	boolean anexarCampoDados( BaseCampoDados outro )
	{
		// Every request of this type carries the same fixed block, so any other 0x33 merges into
		// this one.
		return outro.getClass() == EstadoMeiosCDx33.class || super.anexarCampoDados(outro);
	}

	@Override
	int getSingleByteArraySize()
	{
		//Custo base, mais 5 para o campo
		return super.getSingleByteArraySize()+5;
	}
	
	@Override
	int preencherByteArray( byte[] data, int offset )
	{
		int pos = super.preencherByteArray( data, offset );

		//Bloco fixo do pedido
		data[ pos++ ] = 1;
		data[ pos++ ] = 0;
		data[ pos++ ] = 1;
		data[ pos++ ] = 0;
		data[ pos++ ] = (byte)0x80;

		return pos;
	}

	EstadoMeiosCDx33( byte[] data, int offset ) throws AppException
	{
		super( (byte)0x33, data, offset );
		// Payload starts right after the base header, and the first 3 bytes of the reply are
		// skipped before the per-medium blocks.
		int pos = (offset+super.getSingleByteArraySize());
		
		if( tamanhoRecebido < 3 )
			throw new AppException( "Formato invalido" );

		nivelSinal = null;

		//Cada meio vem com seu bloco de 3 bytes
		int i, meios = (tamanhoRecebido - 3)/3;
		// Each medium takes 3 bytes and the level is the third. Example: tamanhoRecebido 9 gives 2
		// media, with levels read at pos+5 and pos+8. A trailing partial block is dropped by the
		// integer division.
		for( i = 0; i < meios; i++ )
		{
			// Later valid levels overwrite earlier ones, and levels above 100 are ignored. If none
			// is valid, nivelSinal stays null and that null is copied into the installation.
			int nivel = data[ pos + 3 + i*3 + 2 ]&0xFF;
			
			//Aproveita o ultimo nivel que fizer sentido
			if( nivel <= 100 )
				nivelSinal = nivel;
		}
		
		protocoloNovo = true;
	}
	
	@Override
	Boolean processarResposta( BaseCampoDados request, InstalacaoData install, Log log )
	{
		log.write( "Resposta de um Estado dos Meios %s",toString() );

		//Atualiza dados da instalacao conforme realizado
		install.nivelSinal = nivelSinal;
		
		//Nao eh caso de execucao
		return null;
	}
}
