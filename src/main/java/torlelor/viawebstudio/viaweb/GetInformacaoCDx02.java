/*
 * Data field with code 0x02 that carries a peripheral byte in an outgoing request and parses a
 * reply. The reply holds two NUL-terminated 20-byte names, followed by an optional bid byte and an
 * optional firmware byte. processarResposta copies the name into InstalacaoData and sets the
 * protocol flag. For names not starting with "VW", it also applies fixed limits and returns null.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;

class GetInformacaoCDx02 extends BaseCampoDados {
    private String nomeCentral, nomeModulo;
    private byte periferico;
    private Byte bid, firmware;

    GetInformacaoCDx02(byte periferico) {
        super((byte) 0x02);
        this.periferico = periferico;
    }

    GetInformacaoCDx02() {
        this((byte) 0x00);
    }

    @Override
    boolean anexarCampoDados(BaseCampoDados campoDados) {
        // Two requests of this class merge into one. If they target different peripherals, the
        // merged request uses 0. True is returned without consulting the base class.
        if(campoDados.getClass() == GetInformacaoCDx02.class) {
            if (((GetInformacaoCDx02) campoDados).periferico != this.periferico)
                this.periferico = 0;
            return true;
        }
        return super.anexarCampoDados(campoDados);
    }

    @Override
    int getSingleByteArraySize() {
        // One extra byte for the peripheral, which preencherByteArray writes right after the base
        // part.
        return super.getSingleByteArraySize() + 1;
    }

    @Override
    int preencherByteArray(byte[] buffer, int offset) {
        offset = super.preencherByteArray(buffer, offset);
        buffer[offset++] = periferico;
        return offset;
    }

    GetInformacaoCDx02(byte[] array, int offset) throws AppException {
        super((byte) 0x02, array, offset);
        // pos skips the base part's size. end bounds both name reads to the received data length.
        int pos, end; //end = Fim total (incluindo outros)
        {
            pos = offset + super.getSingleByteArraySize();
            end = pos + tamanhoRecebido;
        }

        //Extrai o nome da central
        StringBuilder builderStr = new StringBuilder();
        // Reading stops at 20 characters, at end, or at the first NUL. An empty result leaves
        // nomeCentral null.
        for(int i = 0 ; i < 20 && pos + i < end && array[pos + i] != 0x00 ; i++) builderStr.append((char) array[pos + i]);
        if(builderStr.length() > 0) nomeCentral = builderStr.toString();

        // The second name always starts 20 bytes further on, whatever the first one's length.
        pos += 20; //Nome da Central
        builderStr.delete(0, builderStr.length());
        for(int i = 0 ; i < 20 && pos + i < end && array[pos + i] != 0x00 ; i++) builderStr.append((char) array[pos + i]);
        if(builderStr.length() > 0) nomeModulo = builderStr.toString();

        // bid and firmware sit at data offsets 40 and 41. They stay null when tamanhoRecebido does
        // not reach them.
        if(tamanhoRecebido > 40) bid = array[pos + 20];
        if(tamanhoRecebido > 41) firmware = array[pos + 21];
    }

    @Override
    Boolean processarResposta(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
        // The first name is preferred; the second is used only when the first came back empty.
        String nomeRetornado = nomeCentral != null ? nomeCentral : nomeModulo;
        log.write("Resposta de um GetInformacao %s: %s", this.toString(), nomeRetornado != null ? nomeRetornado : "[Nao veio nomeEqto!]");

        // Without a name nothing in install is changed.
        if(nomeRetornado == null) return false;
        //Mantém o nome já conhecido quando a resposta é "VW16Z"
        if(install.getNomeEqto() == null || !nomeRetornado.equals("VW16Z"))
            install.setNomeEqto(nomeRetornado);

        //Nomes iniciados por "VW" indicam o protocolo novo
        if(nomeRetornado.startsWith("VW")) {
            // Returns false here, as on a missing name. Only the older-protocol branch returns
            // null.
            install.setProtocoloNovo(true);
            return false;
        } else {
            install.setProtocoloNovo(false);
            {
                // Fixed limits replace whatever install held for the older protocol. qtdeParticoes
                // is assigned directly as a field rather than through a setter.
                install.setQtdeUsuarios(0);
                install.setQtdeZonas(32);
                install.qtdeParticoes = 8;
                install.setQtdePGMs(1);
                install.setQtdeSirenes(1);
            }
            return null;
        }
    }
}
