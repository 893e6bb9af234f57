package torlelor.viawebstudio.config;

// Canal de um evento: gravado apenas como "idChannel" (EventoData)
class ChannelData {
	Integer idChannel;
}
