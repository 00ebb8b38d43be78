/*
 * Writes a list of DeploymentInfo records as UTF-8 XML to a caller's stream using Android's
 * XmlSerializer, reached through the single Writer in companion. The output is a DocumentElement
 * root with one ADSR element per record, each holding the same child elements in the same order.
 * It returns true only when the document is finished and the stream is flushed and closed. An
 * IOException is printed and reported as false.
 */
package com.torvetor.fdt.solofdt.socket;

import android.util.Xml;

import com.torvetor.fdt.solofdt.bean.DeploymentInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlSerializer;

public final class DeploymentExporter {
    public static final Writer companion = new Writer();

    public static final class Writer {
        private Writer() {
        }

        /**
         * The list must be non-null. An empty list yields a root with no ADSR children. On success
         * this method closes the caller's stream. After an IOException the stream is left open for
         * the caller to close.
         */
        public final boolean writeXml(OutputStream outputStream, List<DeploymentInfo> list) {
            boolean written = false;
            XmlSerializer newSerializer = Xml.newSerializer();
            try {
                newSerializer.setOutput(outputStream, "UTF-8");
                // Passing true writes standalone="yes" in the XML declaration.
                newSerializer.startDocument("UTF-8", true);
                newSerializer.startTag(null, "DocumentElement");
                for (DeploymentInfo deploymentInfo : list) {
                    newSerializer.startTag(null, "ADSR");
                    newSerializer.startTag(null, "line_no");
                    // String.valueOf turns each value into text, and a null object becomes the
                    // literal text "null". That differs from the operator and comment elements
                    // below, which stay empty when there is no value.
                    newSerializer.text(String.valueOf(deploymentInfo.getLine_no()));
                    newSerializer.endTag(null, "line_no");
                    newSerializer.startTag(null, "station_no");
                    newSerializer.text(String.valueOf(deploymentInfo.getStation_no()));
                    newSerializer.endTag(null, "station_no");
                    newSerializer.startTag(null, "ADSR_serial_no");
                    newSerializer.text(String.valueOf(deploymentInfo.getAdsR_serial_no()));
                    newSerializer.endTag(null, "ADSR_serial_no");
                    newSerializer.startTag(null, "Battery_sn");
                    newSerializer.text(String.valueOf(deploymentInfo.getBattery_sn()));
                    newSerializer.endTag(null, "Battery_sn");
                    newSerializer.startTag(null, "deployment_status");
                    newSerializer.text(String.valueOf(deploymentInfo.getDeployment_status()));
                    newSerializer.endTag(null, "deployment_status");
                    newSerializer.startTag(null, "deployment_time");
                    newSerializer.text(String.valueOf(deploymentInfo.getDeployment_time()));
                    newSerializer.endTag(null, "deployment_time");
                    newSerializer.startTag(null, "dep_latitude");
                    newSerializer.text(String.valueOf(deploymentInfo.getDep_latitude()));
                    newSerializer.endTag(null, "dep_latitude");
                    newSerializer.startTag(null, "dep_longitude");
                    newSerializer.text(String.valueOf(deploymentInfo.getDep_longitude()));
                    newSerializer.endTag(null, "dep_longitude");
                    newSerializer.startTag(null, "dep_operator");
                    // Text is written only when the operator is neither null nor empty;
                    // otherwise the element is left empty.
                    if (!(deploymentInfo.getDep_operator() == null || StringsKt.equals(deploymentInfo.getDep_operator(), "", false))) {
                        newSerializer.text(deploymentInfo.getDep_operator());
                    }
                    newSerializer.endTag(null, "dep_operator");
                    newSerializer.startTag(null, "operator");
                    // Repeats the operator value under a second tag; with no operator it is left
                    // empty.
                    if (deploymentInfo.getDep_operator() != null) {
                        newSerializer.text(deploymentInfo.getDep_operator());
                    }
                    newSerializer.endTag(null, "operator");
                    newSerializer.startTag(null, "comments");
                    // Follows the same rule as dep_operator: null or empty leaves the comments
                    // element empty.
                    if (!(deploymentInfo.getComment() == null || StringsKt.equals(deploymentInfo.getComment(), "", false))) {
                        newSerializer.text(deploymentInfo.getComment());
                    }
                    newSerializer.endTag(null, "comments");
                    newSerializer.endTag(null, "ADSR");
                }
                newSerializer.endTag(null, "DocumentElement");
                newSerializer.endDocument();
                // Flush and close come before written is set, so success means the stream was fully
                // closed.
                outputStream.flush();
                outputStream.close();
                written = true;
            } catch (IOException e) {
                // Only IOException is caught. IllegalArgumentException or IllegalStateException
                // from the serializer propagates to the caller.
                e.printStackTrace();
            }
            return written;
        }
    }
}
