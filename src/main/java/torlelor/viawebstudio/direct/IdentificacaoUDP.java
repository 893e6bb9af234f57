/*
 * Builds and parses the equipment identification packet that goes out by UDP broadcast. The
 * no-argument constructor makes a request that describes this app, and the byte-array constructor
 * parses a response that comes after the base header. It rejects a buffer that is too short or has
 * the wrong type byte. toByteArray writes the fields in the same order the parser reads them:
 * type, model, HW, SW, flags, then the description with a zero terminator. criarEquipamento turns
 * a parsed response into an EquipamentoData with the sender's address and port.
 */
package torlelor.viawebstudio.direct;

import java.net.InetAddress;

import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.util.ByteUtil;

/**
 * Um pedido de identificacao de equipamento enviado por Broadcast UDP.
 *
 */
class IdentificacaoUDP extends BasePacoteUDP {

    private static final int BYTE_IDENTIFICATION_REQUEST       = 0xA5;
    private static final int BYTE_IDENTIFICATION_RESPONSE      = 0x5A;

    private static final int MIN_IDENTIFICATION_DATA_SIZE      = 9;

    private static final int RESP_LOGGED_WITH_KEY              = 0x0001;
    private static final int RESP_AUTOMATIC_REGISTER_MODE      = 0x0002;

    private boolean isRequisicao;       // true = requisicao, false = resposta recebida
    private int modelo;                 // variavel caso o app conheca o modelo do módulo
    private int versaoHW;               // versão de HW
    private int versaoSW;               // versão de SW

    private boolean chavePresente;
    private boolean modoCadastroAutomatico;

    private String descricaoEqto;       // Descrição livre do equipamento

    IdentificacaoUDP() {
        super((byte) 0);
        isRequisicao = true;
        modelo = 0;
        versaoHW = 0;
        versaoSW = 0;

        // Codifica a versao "1.2.7" em nibbles: primeiro numero << 8, segundo << 4, terceiro << 0
        int shift = 8;
        int versaoNum = 0;
        for( int i = 0; i < "1.2.7".length() && shift >= 0; i++ ) {
            char ch = "1.2.7".charAt( i );
            if( Character.isDigit( ch ) ) {
                // For single-digit parts this just takes the digit, because versaoNum is zero
                // before each one.
                versaoNum += (versaoNum * 10) + Character.digit( ch, 10 );
            }
            else if( ch == '.' ) {
                // Each dot places the number read so far one nibble lower. For "1.2.7": 1<<8 =
                // 256, then 256 + (2<<4) = 288.
                versaoSW += (versaoNum << shift);
                shift -= 4;
                versaoNum = 0;
            }
        }
        // The last part has no dot after it, so it is added here: 288 + (7<<0) = 295, or 0x127.
        if( shift >= 0 && versaoNum > 0 )
            versaoSW += (versaoNum << shift);

        chavePresente = true;
        modoCadastroAutomatico = true;
        descricaoEqto = "Viaweb Mobile Android";
    }

    IdentificacaoUDP( byte[] buf, int begin, int end )
        throws AppException
    {
        super( (byte) 0, buf, begin, end );
        // The payload starts right after the header that the base class parsed.
        int offset = begin + super.getByteArraySize();
        // Nine bytes is the smallest payload: eight fixed bytes (type, three 2-byte values, flags)
        // plus the terminator, or one description byte.
        if( (end - offset) < MIN_IDENTIFICATION_DATA_SIZE )
            throw new AppException( "Formato invalido" );
        if( (buf[offset] & 0xFF) != BYTE_IDENTIFICATION_RESPONSE )
            throw new AppException( "Nao eh uma resposta de requisicao!" );
        isRequisicao = false;
        modelo = ByteUtil.getInt( buf[ offset + 1 ], buf[ offset + 2 ] );
        versaoHW = ByteUtil.getInt( buf[ offset + 3 ], buf[ offset + 4 ] );
        versaoSW = ByteUtil.getInt( buf[ offset + 5 ], buf[ offset + 6 ] );

        offset += 7;
        // Bit 0 set means no key, so it is inverted here. toByteArray sets it the same inverted
        // way.
        chavePresente = (buf[ offset ] & RESP_LOGGED_WITH_KEY) == 0;
        modoCadastroAutomatico = ((buf[ offset ] & RESP_AUTOMATIC_REGISTER_MODE) == RESP_AUTOMATIC_REGISTER_MODE);

        StringBuilder sb = new StringBuilder();
        // The description runs up to the first zero byte or the end of the buffer, whichever comes
        // first.
        for( offset = offset + 1; offset < end; offset++ ) {
            if( buf[ offset ] == 0 )
                break;
            sb.append( (char) buf[ offset ] );
        }
        descricaoEqto = sb.toString();
    }


    @Override
    int getByteArraySize() {
        // The 9 counts the eight fixed bytes plus the zero terminator that follows the
        // description.
        return super.getByteArraySize() + MIN_IDENTIFICATION_DATA_SIZE + descricaoEqto.length();
    }

    @Override
    byte[] toByteArray() {
        byte[] req = super.toByteArray();
        int offset = super.getByteArraySize();
        req[offset    ] = (byte) (isRequisicao ? BYTE_IDENTIFICATION_REQUEST : BYTE_IDENTIFICATION_RESPONSE);
        req[offset + 1] = ByteUtil.getMSB( modelo );
        req[offset + 2] = ByteUtil.getLSB( modelo );
        req[offset + 3] = ByteUtil.getMSB( versaoHW );
        req[offset + 4] = ByteUtil.getLSB( versaoHW );
        req[offset + 5] = ByteUtil.getMSB( versaoSW );
        req[offset + 6] = ByteUtil.getLSB( versaoSW );
        req[offset + 7] = (byte) ((chavePresente ? 0 : RESP_LOGGED_WITH_KEY) | (modoCadastroAutomatico ? RESP_AUTOMATIC_REGISTER_MODE : 0));

        byte[] desc = descricaoEqto.getBytes();
        offset += 8;
        System.arraycopy(desc,0, req, offset, desc.length );
        // The terminator is written at the last index that getByteArraySize reserves.
        req[ offset + desc.length     ] = 0;         // null-terminated
        return req;
    }

    EquipamentoData criarEquipamento( InetAddress address, int port )
    {
        // The serial number and versaoProt come from the base header.
        return new EquipamentoData( getNumSerie(), modelo, versaoHW, versaoSW, chavePresente,
                                    modoCadastroAutomatico, versaoProt, descricaoEqto, address, port );
    }
}
