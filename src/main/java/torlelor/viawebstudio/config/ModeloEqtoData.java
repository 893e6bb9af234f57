/*
 * Describes an equipment model entry: a model number, whether it is a central unit, an optional
 * inclusive version range and a feature bit mask. loadJSON and gerarJSON round-trip the entry.
 * equalsJSON compares a payload against the identifying fields, reloadJSON refreshes only the
 * features, and match tests a PerifericoData against the entry.
 */
package torlelor.viawebstudio.config;

import torlelor.viawebstudio.util.JsonObject;
import torlelor.viawebstudio.viaweb.PerifericoData;

public class ModeloEqtoData {
    private int modelo;
    private boolean central;

    private Integer versaoMin;
    private Integer versaoMax;
    private int features;
    boolean revisado;

    ModeloEqtoData(int modelo) {
        this.modelo = modelo;
        this.central = false;

        this.versaoMin = null;
        this.versaoMax = null;
        this.features = 0;
        revisado = true;
    }

    void loadJSON(JsonObject objJSON) {
        Boolean central = objJSON.getBoolean("central");
        // A missing central key counts as false.
        this.central = central != null && central;

        this.versaoMin = objJSON.getInteger("versaoMin");
        this.versaoMax = objJSON.getInteger("versaoMax");

        Integer tmpFeatures = objJSON.getInteger("features");
        this.features = tmpFeatures != null ? tmpFeatures : 0;
    }
    /**
     * features is not compared, so a payload that differs only in features still matches and is
     * then applied through reloadJSON. A missing modelo or central key returns false, even when
     * this.central is false.
     */
    boolean equalsJSON(JsonObject objJSON) {    // verifica se dados do payload são iguais aos dados do BD
        Integer tmp = objJSON.getInteger("modelo");
        if (tmp != null && modelo == tmp) {
            Boolean tmpB = objJSON.getBoolean("central");
            if (tmpB != null && central == tmpB) {
                tmp = objJSON.getInteger("versaoMin");
                // A null bound equals only a missing value: a versaoMin of null against a payload
                // value of 3 gives false, and so does 3 against a missing key.
                if (versaoMin == null && tmp != null || versaoMin != null && !versaoMin.equals(tmp)) {
                    return false;
                }

                tmp = objJSON.getInteger("versaoMax");
                return versaoMax == null && tmp == null || versaoMax != null && versaoMax.equals(tmp);
            }
        }
        return false;
    }
    void reloadJSON(JsonObject dadosJSON) {
        Integer tmpFeatures = dadosJSON.getInteger("features");
        this.features = tmpFeatures != null ? tmpFeatures : 0;
    }

    JsonObject gerarConsultaModelos() {
        JsonObject objJSON = new JsonObject();

        objJSON.put("modelo", Integer.valueOf(modelo));
        objJSON.put("central", Boolean.valueOf(central));

        return objJSON;
    }
    JsonObject gerarJSON() {
        JsonObject objJSON = gerarConsultaModelos();

        objJSON.put("versaoMin", versaoMin);
        objJSON.put("versaoMax", versaoMax);
        // A zero mask is omitted, and loadJSON reads a missing key back as 0.
        if (features != 0) {
            objJSON.put("features", Integer.valueOf(features));
        }

        return objJSON;
    }

    boolean match(PerifericoData perif) {
        // An endereco of 1 marks a central. Bounds are inclusive, so a range of 10 to 20 accepts
        // versao 10 and 20, and a null bound leaves that side open.
        return modelo == perif.modelo && central == (perif.endereco == 1) &&
                (versaoMin == null || versaoMin <= perif.versao) &&
                (versaoMax == null || versaoMax >= perif.versao);
    }

    // bits de features
    public boolean temGPRS() {
        // Feature bits are 1 GPRS, 2 Ethernet, 4 Direct and 8 Cloud; a mask of 5, for example,
        // reports GPRS and Direct.
        return (features & 1) != 0;
    }
    public boolean temEthernet() {
        return (features & 2) != 0;
    }
    public boolean temDirect() {
        return (features & 4) != 0;
    }
    public boolean temCloud() {
        return (features & 8) != 0;
    }
}
