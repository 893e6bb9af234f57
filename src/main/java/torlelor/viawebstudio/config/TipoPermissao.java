/*
 * Permission flags, one bit each from 1 to 64, plus named combinations; USUARIO_AVANCADO, for
 * example, is 5, which is APP_MOBILE plus CONFIG_APP.
 */
package torlelor.viawebstudio.config;

public enum TipoPermissao {
    APP_MOBILE(1),
    ENVIAR_CONFIG(2),
    CONFIG_APP(4),
    USUARIO_SOCIAL(8),
    BLOQUEIO_DISPS(16),
    PROPRIETARIOS(32),
    PROG_STUDIO(64),
    // *** Agrupamentos ***
    PROPRIETARIO_SERVICE(127),      // todas as permissões
    TECNICO_ALARMENET(111),         // todas menos BLOQUEIO_DISPS
    PROPRIETARIO_ALARMENET(63),     // todas menos PROG_STUDIO
    USUARIO_AVANCADO(5),
    USUARIO(1);

    private int value;

    private TipoPermissao(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the first constant in declaration order with exactly that value, so 1 yields
     * APP_MOBILE rather than USUARIO, and an unlisted combination such as 3 gives null.
     */
    public static TipoPermissao rawValue(int valor) {
        for (TipoPermissao type : TipoPermissao.values()) {
            if (type.getValue() == valor)
                return type;
        }
        return null;
    }
}
