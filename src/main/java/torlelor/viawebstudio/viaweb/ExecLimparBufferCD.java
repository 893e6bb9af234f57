/*
 * Clear-buffers command: code 4 in the 0x06 field, followed by a peripheral byte and a buffers
 * byte.
 */
package torlelor.viawebstudio.viaweb;

//Limpar os buffers
class ExecLimparBufferCD extends ExecComandoCDx06
{
	private byte periferico, buffers;

	ExecLimparBufferCD( byte periferico, byte buffers )
	{
		super( (byte)4 );
		this.periferico = periferico;
		this.buffers = buffers;
	}

	ExecLimparBufferCD()
	{
		// Both bytes are sent as 0xFF.
		this( (byte)-1, (byte)-1 );
	}
	
	@Override
	int getSingleByteArraySize()
	{
		//Custo base, mais 2 (periferico e buffers)
		return super.getSingleByteArraySize()+2;
	}
	
	@Override
	int preencherByteArray( byte[] data, int offset )
	{
		// The base writes the header and the command byte first, so these two bytes follow it.
		int pos = super.preencherByteArray( data, offset );
		
		data[ pos++ ] = periferico;
		data[ pos++ ] = buffers;

		return pos;
	}

}
