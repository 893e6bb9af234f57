package torlelor.viawebstudio.direct;

/**
 * Exception que indica que houve uma falha ao tentar carregar uma
 * pagina web.
 *
 */
class PaginaWebException extends Exception {

    /**
     * Carries only a message text, with no underlying cause attached.
     */
    PaginaWebException( String mensagem ) {
        super( mensagem );
    }
}
