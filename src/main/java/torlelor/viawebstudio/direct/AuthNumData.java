package torlelor.viawebstudio.direct;

/**
 * Autenticacao de um caminho Direct: a sessao entregue pela central e o contador, que cresce a cada comando
 * (a central recusa um contador que nao seja maior que o ultimo aceito na sessao, e a resposta ecoa os dois).
 */
public class AuthNumData {
    public int sessao;
    public int contador;

    public AuthNumData(int sessao, int contador) {
        this.sessao = sessao;
        this.contador = contador;
    }
}
