/*
 * Possible IP connection states, with no numeric code attached to any constant.
 */
package torlelor.viawebstudio.config;

public enum TipoConexaoIP {
    SEM_CONEXAO,
    CONEXAO_INTERNA,
    CONEXAO_EXTERNA,
    VIA_ALARMENET,
    FALTA_CONFIGURAR
}
