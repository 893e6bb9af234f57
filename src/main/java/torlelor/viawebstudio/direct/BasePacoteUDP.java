/*
 * Builds and parses the header shared by Direct packets. Subclasses override getByteArraySize so
 * that toByteArray allocates room for their payload, which they copy in after the header.
 */
package torlelor.viawebstudio.direct;

import java.nio.charset.StandardCharsets;

import torlelor.viawebstudio.debug.AppException;

/**
 * Cabecalho comum dos pacotes UDP do Direct: [tipo][versaoProt][numSerie 16 bytes ASCII, completado com zeros].
 */
public abstract class BasePacoteUDP {

    static final int VERSAO_PROTOCOLO = 1;
    private static final int TAMANHO_NUM_SERIE = 16;
    private static final int TAMANHO_CABECALHO = 2 + TAMANHO_NUM_SERIE;

    byte tipo;
    int versaoProt;
    String numSerie;

    BasePacoteUDP(byte tipo) {
        this.tipo = tipo;
        this.versaoProt = VERSAO_PROTOCOLO;
        this.numSerie = "";
    }

    BasePacoteUDP(byte tipo, byte[] buf, int begin, int end) throws AppException {
        // Rejects slices shorter than 18 bytes or whose first byte is not the expected type.
        if ((end - begin) < TAMANHO_CABECALHO || buf[begin] != tipo)
            throw new AppException("Formato invalido");
        this.tipo = tipo;
        this.versaoProt = buf[begin + 1] & 0xFF;
        int fim = begin + 2;
        // The serial ends at the first zero byte or after 16 bytes: "ABC" occupies bytes 2 to 4,
        // and reading stops at the zero in byte 5.
        while (fim < begin + TAMANHO_CABECALHO && buf[fim] != 0)
            fim++;
        this.numSerie = new String(buf, begin + 2, fim - begin - 2, StandardCharsets.US_ASCII);
    }

    public String getNumSerie() {
        return numSerie;
    }

    int getByteArraySize() {
        return TAMANHO_CABECALHO;
    }

    byte[] toByteArray() {
        byte[] buf = new byte[this.getByteArraySize()];
        buf[0] = tipo;
        buf[1] = (byte) versaoProt;
        byte[] serie = numSerie.getBytes(StandardCharsets.US_ASCII);
        // Serials longer than 16 bytes are cut; shorter ones leave the zeros of the new array.
        System.arraycopy(serie, 0, buf, 2, Math.min(serie.length, TAMANHO_NUM_SERIE));
        return buf;
    }
}
