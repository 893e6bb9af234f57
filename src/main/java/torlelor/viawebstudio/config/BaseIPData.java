/*
 * Holds where a device can be reached: an external address and port, an internal address and port,
 * parsed IPv4/IPv6 addresses and a Wi-Fi SSID. It loads these from disk JSON, merges cloud JSON
 * through the setters, and writes JSON for disk or cloud. It also picks which address to use from
 * the current connection. salvarIPInternoNuvem decides whether the internal fields are sent to the
 * cloud and whether changing them marks the item as changed. Every setter marks a change only when
 * the value actually differs.
 */
package torlelor.viawebstudio.config;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import torlelor.viawebstudio.comunicacao.Reachability;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.IpUtil;
import torlelor.viawebstudio.util.JsonObject;

public abstract class BaseIPData extends BaseData {
    /**
     * Fixed at construction. When false, the internal address, port and SSID stay local and never
     * set the change flag.
     */
    private boolean salvarIPInternoNuvem;

    private String  enderecoExt;
    private Integer portaExt;
    private String  enderecoInt;
    private Inet6Address enderecoIPv6;
    private Inet4Address enderecoIPv4;
    private Integer portaInt;

    BaseIPData(boolean _salvarIpInternoNuvem, SyncPendente _syncPendente) {
        super(_syncPendente);
        salvarIPInternoNuvem = _salvarIpInternoNuvem;
    }

    /**
     * Restores from disk by assigning fields directly, so nothing here marks a change until super
     * restores the saved flag.
     */
    void loadJSON(JsonObject jsonData, InstalacaoData instalacaoData, Log log) {
        enderecoExt = jsonData.getString("enderecoExt");
        portaExt = jsonData.getInteger("portaExt");
        enderecoInt = jsonData.getString("enderecoInt");
        String enderecoIPv6Host = jsonData.getString("enderecoIPv6Host");
        byte[] enderecoIPv6Addr = jsonData.getHexa("enderecoIPv6Addr", log);
        Integer enderecoIPv6Scope = jsonData.getInteger("enderecoIPv6Scope");
        // The IPv6 address is rebuilt only when host, bytes and scope are all present. A failed
        // build leaves it null.
        if ((enderecoIPv6Host != null) && (enderecoIPv6Addr != null) && (enderecoIPv6Scope != null)) {
            try {
                enderecoIPv6 = Inet6Address.getByAddress(enderecoIPv6Host, enderecoIPv6Addr, enderecoIPv6Scope.intValue());
            } catch (Exception ignore) {
                enderecoIPv6 = null;
            }
        }
        byte[] enderecoIPv4Addr = jsonData.getHexa("enderecoIPv4", log);
        if (enderecoIPv4Addr != null) {
            try {
                // Any failure, including a cast of a result that is not IPv4, leaves the field
                // null.
                enderecoIPv4 = (Inet4Address) InetAddress.getByAddress(enderecoIPv4Addr);
            } catch (Exception ignore) {
                enderecoIPv4 = null;
            }
        }
        portaInt = jsonData.getInteger("portaInt");
        wifiSSID = jsonData.getString("wifiSSID");
        super.loadJSON(jsonData, instalacaoData, log);
    }

    /**
     * Merges cloud data through the setters. Without doJsonReload, only the keys present override.
     * Example: JSON holding only portaExt 8080 changes just portaExt. With doJsonReload, missing
     * keys clear their fields, and a null jsonData clears them all.
     */
    void reloadJSON(JsonObject jsonData, InstalacaoData instalacaoData, Log log, boolean doJsonReload) {
        String jsonValorStr;
        Integer jsonValorInt;

        jsonValorStr = (jsonData == null) ? null : jsonData.getString("enderecoExt");
        if ((doJsonReload) || (jsonValorStr != null)) {
            setEnderecoExt(jsonValorStr);
        }
        jsonValorInt = (jsonData == null) ? null : jsonData.getInteger("portaExt");
        if ((doJsonReload) || (jsonValorInt != null)) {
            setPortaExt(jsonValorInt);
        }
        if (salvarIPInternoNuvem) {
            jsonValorStr = (jsonData == null) ? null : jsonData.getString("enderecoInt");
            if ((doJsonReload) || (jsonValorStr != null)) {
                setEnderecoInt(jsonValorStr);
            }
            jsonValorInt = (jsonData == null) ? null : jsonData.getInteger("portaInt");
            if ((doJsonReload) || (jsonValorInt != null)) {
                setPortaInt(jsonValorInt);
            }
            jsonValorStr = (jsonData == null) ? null : jsonData.getString("wifiSSID");
            if ((doJsonReload) || (jsonValorStr != null)) {
                // Assigned directly, so a new SSID never marks a change.
                wifiSSID = jsonValorStr;
            }
        }
        // Runs last. On a full reload it resets the flag to null after the setters set it, but the
        // pending sync they requested stays requested.
        super.reloadJSON(jsonData, instalacaoData, log, doJsonReload);
    }

    JsonObject gerarJSON(SalvarPara salvarPara, Log log) {
        JsonObject data = super.gerarJSON(salvarPara, log);
        // Null means a cloud save with nothing changed, so this item is left out.
        if (data == null) {
            return null;
        }

        data.put("enderecoExt", enderecoExt);
        data.put("portaExt", portaExt);
        if ((salvarPara == SalvarPara.DISCO) || (salvarIPInternoNuvem)) {
            data.put("enderecoInt", enderecoInt);
            data.put("portaInt", portaInt);
            data.put("wifiSSID", wifiSSID);
            // The raw IPv6 and IPv4 forms are stored only on disk. They use the same keys loadJSON
            // reads back.
            if (salvarPara == SalvarPara.DISCO) {
                String host = (enderecoIPv6 != null) ? enderecoIPv6.getHostAddress() : null;
                byte[] addr = (enderecoIPv6 != null) ? enderecoIPv6.getAddress() : null;
                Integer scope = (enderecoIPv6 != null) ? enderecoIPv6.getScopeId() : null;
                data.put("enderecoIPv6Host", host);
                data.put("enderecoIPv6Addr", addr);
                data.put("enderecoIPv6Scope", scope);
                data.put("enderecoIPv4", (enderecoIPv4 != null) ? enderecoIPv4.getAddress() : null);
            }
        }
        return data;
    }

    public String getEnderecoExt() {
        return enderecoExt;
    }

    public void setEnderecoExt(String enderecoExt) {
        // Null-safe change test. Example: null to "a" and "a" to null count as changes, and "a" to
        // "a" does not.
        if (((this.enderecoExt == null) && (enderecoExt != null)) || ((this.enderecoExt != null) && (!this.enderecoExt.equals(enderecoExt)))) {
            this.enderecoExt = enderecoExt;
            super.setAlterado(true);
        }
    }

    public Integer getPortaExt() {
        return portaExt;
    }

    public void setPortaExt(Integer portaExt) {
        if (((this.portaExt == null) && (portaExt != null)) || ((this.portaExt != null) && (!this.portaExt.equals(portaExt)))) {
            this.portaExt = portaExt;
            super.setAlterado(true);
        }
    }

    public String getEnderecoInt() {
        return enderecoInt;
    }

    public void setEnderecoInt(String enderecoInt) {
        if (((this.enderecoInt == null) && (enderecoInt != null)) || ((this.enderecoInt != null) && (!this.enderecoInt.equals(enderecoInt)))) {
            this.enderecoInt = enderecoInt;
            // A new textual internal address drops the parsed ones, since they may no longer match
            // it.
            this.enderecoIPv6 = null;
            this.enderecoIPv4 = null;
            if (salvarIPInternoNuvem) {
                super.setAlterado(true);
            }
        }
    }

    public Inet6Address getEnderecoIPv6() {
        return enderecoIPv6;
    }

    /**
     * Also derives enderecoInt, preferring IPv6 over IPv4. Example: with only IPv4 set,
     * enderecoInt is its text. Setting an IPv6 replaces that text, and setting IPv6 back to null
     * falls back to the IPv4 text.
     */
    public void setEnderecoIPv6(Inet6Address enderecoIPv6) {
        if (((this.enderecoIPv6 == null) && (enderecoIPv6 != null)) || ((this.enderecoIPv6 != null) && (!this.enderecoIPv6.equals(enderecoIPv6)))) {
            this.enderecoIPv6 = enderecoIPv6;

            // Atualizar também enderecoInt
            String enderecoIntNovo;
            if (enderecoIPv6 != null) {
                enderecoIntNovo = IpUtil.toStringSemEscopo(enderecoIPv6);
            } else if (enderecoIPv4 != null) {
                enderecoIntNovo = IpUtil.toStringSemEscopo(enderecoIPv4);
            } else {
                enderecoIntNovo = null;
            }
            if (((this.enderecoInt == null) && (enderecoIntNovo != null)) || ((this.enderecoInt != null) && (!this.enderecoInt.equals(enderecoIntNovo)))) {
                this.enderecoInt = enderecoIntNovo;
                if (salvarIPInternoNuvem) {
                    super.setAlterado(true);
                }
            }
        }
    }

    public Inet4Address getEnderecoIPv4() {
        return enderecoIPv4;
    }

    public void setEnderecoIPv4(Inet4Address enderecoIPv4) {
        if (((this.enderecoIPv4 == null) && (enderecoIPv4 != null)) || ((this.enderecoIPv4 != null) && (!this.enderecoIPv4.equals(enderecoIPv4)))) {
            this.enderecoIPv4 = enderecoIPv4;

            // Atualizar enderecoInt
            String enderecoIntNovo;
            // Same derivation as the IPv6 setter. While an IPv6 address is held, a new IPv4 does
            // not change enderecoInt.
            if (enderecoIPv6 != null) {
                enderecoIntNovo = IpUtil.toStringSemEscopo(enderecoIPv6);
            } else if (enderecoIPv4 != null) {
                enderecoIntNovo = IpUtil.toStringSemEscopo(enderecoIPv4);
            } else {
                enderecoIntNovo = null;
            }
            if (((this.enderecoInt == null) && (enderecoIntNovo != null)) || ((this.enderecoInt != null) && (!this.enderecoInt.equals(enderecoIntNovo)))) {
                this.enderecoInt = enderecoIntNovo;
                if (salvarIPInternoNuvem) {
                    super.setAlterado(true);
                }
            }
        }
    }

    public Integer getPortaInt() {
        return portaInt;
    }

    public void setPortaInt(Integer portaInt) {
        if (((this.portaInt == null) && (portaInt != null)) || ((this.portaInt != null) && (!this.portaInt.equals(portaInt)))) {
            this.portaInt = portaInt;
            if (salvarIPInternoNuvem) {
                super.setAlterado(true);
            }
        }
    }

    private String wifiSSID;

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    public TipoConexaoIP getTipoConexao(Reachability reachability, String autorizarInternetCellExt, Log log) {
        if (!reachability.temConexaoInternet()) {
            return TipoConexaoIP.SEM_CONEXAO;
        }

        if (reachability.temConexaoWifi()) {
            if (enderecoIPv4 != null) {
                if (reachability.mesmaRede(enderecoIPv4, log)) {
                    return TipoConexaoIP.CONEXAO_INTERNA;
                }
            } else if (enderecoIPv6 != null) {
                if (reachability.mesmaRede(enderecoIPv6, log)) {
                    return TipoConexaoIP.CONEXAO_INTERNA;
                }
            } else if (enderecoInt != null) {
                return TipoConexaoIP.CONEXAO_INTERNA;
            }
        }

        // A non-null autorizarInternetCellExt allows an external connection even without a stored
        // external address.
        if ((getEnderecoExt() != null) || (autorizarInternetCellExt != null)) {
            return TipoConexaoIP.CONEXAO_EXTERNA;
        }

        return TipoConexaoIP.FALTA_CONFIGURAR;
    }

    public String getEnderecoStr(TipoConexaoIP tipoConexao) {
        String enderecoStr;
        switch (tipoConexao) {
        case CONEXAO_INTERNA:
            // When both parsed addresses are known, both are returned on two lines, IPv6 first.
            // Otherwise the stored text is returned, which may be null.
            if ((enderecoIPv6 != null) && (enderecoIPv4 != null)) {
                enderecoStr = IpUtil.toStringSemEscopo(enderecoIPv6) + "\n" + IpUtil.toStringSemEscopo(enderecoIPv4);
            } else {
                enderecoStr = enderecoInt;
            }
            break;
        case CONEXAO_EXTERNA:
            enderecoStr = getEnderecoExt();
            break;
        default:
            enderecoStr = null;
        }
        return enderecoStr;
    }

}
