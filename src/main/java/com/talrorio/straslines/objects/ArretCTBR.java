/*
 * Describes a CTBR stop, made of a line label, a stop code and a stop name, and fills a stop
 * spinner for a chosen line. setArretsSpinner maps the selected line to a network id with
 * getCTBRLineId. It posts a form request, parses the returned HTML options into stops, sorts them
 * by name and hands them to the spinner on the UI thread. Stops can also be flattened to a
 * "<>"-separated string and rebuilt with unserialize.
 */
package com.talrorio.straslines.objects;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talrorio.straslines.R;
import com.talrorio.straslines.utilitaires.Message;
import com.talrorio.straslines.utilitaires.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArretCTBR {
    private static final String SERIALIZE_SEPARATOR = "<>";
    public String ligne;
    public String stop_code;
    public String stop_name;

    public ArretCTBR(String ligne, String stop_code, String stop_name) {
        this.ligne = ligne;
        this.stop_code = stop_code;
        this.stop_name = stop_name;
    }

    /**
     * Builds a new list on each call, so callers may insert into it without affecting later calls.
     */
    public static ArrayList<String> getAllLignes() {
        ArrayList<String> lignes = new ArrayList<>();
        lignes.add("201");
        lignes.add("203");
        lignes.add("205");
        lignes.add("209");
        lignes.add("210");
        lignes.add("220");
        lignes.add("230");
        lignes.add("231");
        lignes.add("232");
        lignes.add("233");
        lignes.add("234");
        lignes.add("235");
        lignes.add("236");
        lignes.add("240");
        lignes.add("257");
        lignes.add("260");
        lignes.add("262");
        lignes.add("263");
        lignes.add("270");
        lignes.add("271");
        lignes.add("404");
        lignes.add("405");
        lignes.add("420");
        lignes.add("901");
        lignes.add("902");
        lignes.add("903");
        lignes.add("904");
        lignes.add("905");
        lignes.add("906");
        lignes.add("907");
        lignes.add("908");
        lignes.add("909");
        lignes.add("910");
        lignes.add("911");
        lignes.add("912");

        return lignes;
    }

    public static ArrayList<String> getAllLignes(Context c) {
        ArrayList<String> lignes = getAllLignes();
        // The prompt goes at index 0, ahead of the line labels. Resetting a spinner to selection 0
        // therefore shows the prompt.
        lignes.add(0, c.getString(R.string.spinner_selectionner_ligne));

        return lignes;
    }

    /**
     * Translates a line label into the id sent as lineId. Labels with no case, including "201" and
     * the prompt text, get the default value. "258" and "913" have cases but are not in
     * getAllLignes.
     */
    public static String getCTBRLineId(String ligne) {
        switch (ligne) {
            case "203":
                return "16530";
            case "205":
                return "16531";
            case "209":
                return "16532";
            case "210":
                return "16533";
            case "220":
                return "16534";
            case "230":
                return "16535";
            case "231":
                return "16536";
            case "232":
                return "16537";
            case "233":
                return "16538";
            case "234":
                return "16539";
            case "235":
                return "16540";
            case "236":
                return "16541";
            case "240":
                return "16542";
            case "257":
                return "16544";
            case "258":
                return "16545";
            case "260":
                return "16546";
            case "262":
                return "16547";
            case "263":
                return "16548";
            case "270":
                return "16549";
            case "271":
                return "16150";
            case "404":
                return "16559";
            case "405":
                return "16560";
            case "420":
                return "16562";
            case "901":
                return "16569";
            case "902":
                return "16570";
            case "903":
                return "16571";
            case "904":
                return "16572";
            case "905":
                return "16573";
            case "906":
                return "16574";
            case "907":
                return "16575";
            case "908":
                return "16576";
            case "909":
                return "16577";
            case "910":
                return "16578";
            case "911":
                return "16579";
            case "912":
                return "16580";
            case "913":
                return "16581";
            default:
                return "16529";
        }
    }

    /**
     * Makes a blocking execute() call, so it must run off the main thread. All spinner and toast
     * work is posted with runOnUiThread. Both the success path and the failure path end with
     * Utils.unlockScreen.
     */
    public static void setArretsSpinner(final Activity activity, final Spinner spinner_arrets, final Spinner spinner_lignes) {
        // Requete HTTP
        final String ligne = (String) spinner_lignes.getSelectedItem();
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("lineId", getCTBRLineId(ligne))
                .addFormDataPart("direction", "1")
                .addFormDataPart("action", "prochain_passage_stops")
                .build();
        Request request = new Request.Builder()
                .header("Content-Type", "application/x-www-form-urlencoded")
                .url(Link.RECHERCHE_ET_CHARGEMENT_CTBR)
                .post(requestBody)
                .build();

        try {
            Response response = client.newCall(request).execute();
            String data = response.body().string();

            Document doc = Jsoup.parse(data);
            // Takes the first element with class "select-stop" and treats its children as the stop
            // options. If there is none, get(0) throws, and the catch below handles it like any
            // other failure.
            Elements selectElement = doc.getElementsByClass("select-stop").get(0).children();

            final ArrayList<ArretCTBR> arrets = new ArrayList<>();
            for (Element el : selectElement) {
                // Each non-default option becomes a stop whose value is the stop code and whose
                // text is the name. The entry with class "default_passage" is skipped.
                if (!el.className().equals("default_passage")) {
                    arrets.add(new ArretCTBR(ligne, el.val(), el.text()));
                }
            }

            // Case-sensitive String.compareTo ordering. Sorting happens before the prompt is
            // inserted, so the prompt stays first.
            Collections.sort(arrets, new Comparator<ArretCTBR>() {
                public int compare(ArretCTBR o1, ArretCTBR o2) {
                    return o1.stop_name.compareTo(o2.stop_name);
                }
            });

            // The prompt entry has empty line and code. Only its name shows, through toString.
            arrets.add(0, new ArretCTBR("", "", activity.getString(R.string.spinner_selectionner_arret)));
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ArrayAdapter<ArretCTBR> adapterArrets = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, arrets);
                    adapterArrets.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner_arrets.setAdapter(adapterArrets);
                    spinner_arrets.setEnabled(true);
                    Utils.unlockScreen(activity);
                }
            });
        } catch (Exception e) {
            // Covers network, parsing and missing-element errors alike. It moves the line spinner
            // back to its first item and shows an error toast.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    spinner_lignes.setSelection(0);
                    Message.showShort(activity, R.string.error_loading_arret);
                    Utils.unlockScreen(activity);
                }
            });
        }
    }

    @Override
    public String toString() {
        // ArrayAdapter uses toString for each row, so the spinner shows stop names.
        return this.stop_name;
    }

    public String serialize() {
        // For example, line "203", code "123" and name "Gare" give "203<>123<>Gare".
        return ligne + SERIALIZE_SEPARATOR + stop_code + SERIALIZE_SEPARATOR + stop_name;
    }

    public static ArretCTBR unserialize(String serial) {
        // String.split takes a regex, and "<>" has no special meaning in one. "203<>123<>Gare"
        // splits back into the three fields in the same order.
        String datas[] = serial.split(SERIALIZE_SEPARATOR);
        return new ArretCTBR(datas[0], datas[1], datas[2]);
    }
}
