package hds.aplications.com.mycasarenta.common;

/**
 * Clase para extraer datos de los sms
 */

public class ParseSms {

    /**
     * Returns the first type whose keywords all match, in the order checked, so reordering changes
     * results. Each keyword only has to appear somewhere in some comma fragment, not in the same
     * one. Matching is case-sensitive, so Solicitud and solicitud are different words. A null msj
     * throws.
     */
    public static int parse(String msj) {

        //Es un SMS de MyCasaParticular
        if (msj.contains("MyCasaParticular")) {

            //Fragmentos separados por comas
            String[] lines = msj.split(",");

            //Inmediato
            if (ParseSms.inWords(lines, "Solicitud") != null && ParseSms.inWords(lines, "CAS") != null
                    && ParseSms.inWords(lines, "Llame") != null)
                return NotificationAdapter.TYPE_INMEDIATE_BOOKING;

            //Checking
            if (ParseSms.inWords(lines, "recuerda") != null && ParseSms.inWords(lines, "cliente") != null
                    && ParseSms.inWords(lines, "pagara") != null)
                return NotificationAdapter.TYPE_CHECKIN;

            //Configuracion
            if (ParseSms.inWords(lines, "contacto") != null && ParseSms.inWords(lines, "mobil") != null
                    && ParseSms.inWords(lines, "correo") != null)
                return NotificationAdapter.TYPE_CONFIG;

            //Cancelacion
            if (ParseSms.inWords(lines, "informa") != null && ParseSms.inWords(lines, "CAS") != null
                    && ParseSms.inWords(lines, "cancelada") != null)
                return NotificationAdapter.TYPE_CANCELED_BOOKING;

            //Reservacion pagada
            if (ParseSms.inWords(lines, "confirma") != null && ParseSms.inWords(lines, "llegada") != null
                    && ParseSms.inWords(lines, "cliente") != null)
                return NotificationAdapter.TYPE_RESERVATION_PAID;

            //Confirmacion de reservacion pendiente mediante el codigo
            if (ParseSms.inWords(lines, "codigo") != null && ParseSms.inWords(lines, "confirmacion") != null)
                return NotificationAdapter.TYPE_CONFIRMATION_CODE;

            //Comentario nuevo hecho por el propietario a una reserva de usuario
            if (ParseSms.inWords(lines, "informa") != null && ParseSms.inWords(lines, "cliente") != null
                    && ParseSms.inWords(lines, "comentario") != null)
                return NotificationAdapter.TYPE_COMMENT_OWN;

            //Completar pago
            if (ParseSms.inWords(lines, "confirma") != null && ParseSms.inWords(lines, "solicitud") != null
                    && ParseSms.inWords(lines, "agencia") != null)
                return NotificationAdapter.TYPE_COMPLETE_PAYMENT;

            //Completar pago_realizado
            if (ParseSms.inWords(lines, "confirma") != null && ParseSms.inWords(lines, "pago") != null
                    && ParseSms.inWords(lines, "realizado") != null && ParseSms.inWords(lines, "agencia") != null)
                return NotificationAdapter.TYPE_COMPLETE_PAYMENT_DEPOSIT;

            //Completar new message from OWNER
            if (ParseSms.inWords(lines, "informa") != null && ParseSms.inWords(lines, "cliente") != null
                    && ParseSms.inWords(lines, "enviado") != null && ParseSms.inWords(lines, "mensaje") != null)
                return NotificationAdapter.TYPE_NEW_MESSAGE;
        }
        return NotificationAdapter.TYPE_UNKNOWN;
    }

    /**
     * Whitespace is stripped first, so "CAS 12" becomes "CAS12". Returns null without the marker
     * or a CAS fragment.
     */
    public static String getCas(String msj) {

        //Eliminar espacios colocando todo junto
        msj = msj.replaceAll("\\s", "");

        //checkeo inicial
        if (!msj.contains("MyCasaParticular"))
            return null;

        String[] lines = msj.split(",");

        //Cas
        String line = ParseSms.inWords(lines, "CAS");
        if (line != null) {
            // A fragment "CAS12.Llame" gives "CAS12". The inner lookup cannot fail because CAS
            // contains no dot.
            lines = line.split("\\.");
            //Cas
            line = ParseSms.inWords(lines, "CAS");
            return line;
        }
        return null;
    }

    /**
     * Returns the text between the first and second ':' of the first fragment containing mobil, so
     * "mobil:555" gives "555".
     */
    public static String getMobile(String msj) {

        //Eliminar espacios colocando todo junto
        msj = msj.replaceAll("\\s", "");

        //checkeo inicial
        if (!msj.contains("MyCasaParticular"))
            return null;

        String[] lines = msj.split(",");

        //Mobil
        String line = ParseSms.inWords(lines, "mobil");
        if (line != null) {
            // split drops trailing empty strings, so "mobil:" or a fragment without ':' makes
            // lines[1] throw ArrayIndexOutOfBoundsException.
            lines = line.split(":");
            //Mobil number
            return lines[1];
        }
        return null;
    }

    /**
     * devuelve el primer elemento del arreglo que contenga
     * la palabra dada, o null si ninguno la contiene
     */
    private static String inWords(String[] words, String word) {
        for (String fragment : words)
            if (fragment.contains(word))
                return fragment;
        return null;
    }

    /**
     * Splits the whole whitespace-stripped message rather than a fragment. The result is the text
     * between the first and second ':', and a message with no ':' throws.
     */
    public static String getCode(String msj) {

        //Eliminar espacios colocando todo junto
        msj = msj.replaceAll("\\s", "");

        //checkeo inicial
        if (!msj.contains("MyCasaParticular"))
            return null;

        String[] lines = msj.split(":");
        return lines[1];
    }
}
