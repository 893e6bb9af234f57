package torlelor.viawebstudio.viaweb;

//Comando para reconectar ao servidor
public class ExecReconectarServidorCD extends ExecComandoCDx06
{
	ExecReconectarServidorCD()
	{
		// Only the command byte 0x80 is sent, with no extra payload.
		super( (byte)0x80 );
	}
}
