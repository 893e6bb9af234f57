/*
 * Sends a one-byte command code in a 0x06 data field; when built from received bytes, it reads
 * back a one-byte result instead. On a response, both processarResposta and processarErro copy the
 * received result onto the sent request, when that request is also an ExecComandoCDx06, and let it
 * judge the result. This lets subclasses override the two-argument forms. Result 0 means success,
 * and any other code gives false or an AppException.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

//Comando de execucao passado para a central
class ExecComandoCDx06 extends BaseCampoDados
{
	static final byte EXEC_FALHA_GERAL = 1;
	private static final byte EXEC_SUCESSO = 0;

	private byte comando;
	byte resultado;
	
	ExecComandoCDx06( byte comando )
	{
		super( (byte)0x06 );
		this.comando = comando;
		// Starts at success, so the request's own handlers report no failure until a response
		// overwrites resultado.
		this.resultado = EXEC_SUCESSO;
	}
	
	@Override
	int getSingleByteArraySize()
	{
		//Custo base, mais 1 do comando
		return super.getSingleByteArraySize()+1;
	}
	
	@Override
	int preencherByteArray( byte[] data, int offset )
	{
		int pos = super.preencherByteArray( data, offset );
		data[ pos++ ] = comando;
		return pos;
	}

	@Override
	StringBuilder toDebugString()
	{
		return super.toDebugString().append( ByteUtil.toHexString( comando ) );
	}

	ExecComandoCDx06( byte[] data, int offset ) throws AppException
	{
		super( (byte)0x06, data, offset );
		// pos skips the base header, so data[pos] is the result byte.
		int pos = (offset+super.getSingleByteArraySize());
		
		//Agora vem o resultado do comando
		if( tamanhoRecebido < 1 )
			throw new AppException( "Formato invalido" );
		
		this.comando = EXEC_SUCESSO;
		this.resultado = data[ pos ];
	}
	
	@Override
	AppException processarErro( BaseCampoDados cmdEnviado, InstalacaoData install, Log log )
	{
		if( cmdEnviado instanceof ExecComandoCDx06 )
		{
			// The request, not this parsed response, owns the command-specific handling; e.g. a
			// clock-set request computes its drift in its own processarResposta override.
			ExecComandoCDx06 pedido = (ExecComandoCDx06)cmdEnviado;
			pedido.resultado = resultado;
			return pedido.processarErro( install, log );
		}
		return processarErro( install, log );
	}

	AppException processarErro( InstalacaoData install, Log log )
	{
		if( resultado != EXEC_SUCESSO )
		{
			// The code is shown in hex in both the log and the user message.
			String codigo = ByteUtil.toHexString( resultado );
			log.write( "Resposta de um ExecComando %s: falhou com codigo %s",toString(),codigo );
			return new AppException( R.string.Falha_na_execucao_do_comando_codigo_, codigo );
		}
		return null;
	}

	@Override
	Boolean processarResposta( BaseCampoDados cmdEnviado, InstalacaoData install, Log log )
	{
		if( cmdEnviado instanceof ExecComandoCDx06 )
		{
			ExecComandoCDx06 pedido = (ExecComandoCDx06)cmdEnviado;
			pedido.resultado = resultado;
			return pedido.processarResposta( install, log );
		}
		return processarResposta( install, log );
	}

	Boolean processarResposta( InstalacaoData install, Log log )
	{
		if( resultado != EXEC_SUCESSO )
			return false;

		log.write( "Resposta de um ExecComando %s: SUCESSO!",toString() );
		return true;
	}
}
