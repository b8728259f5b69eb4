/*
 * Immutable Serializable record of one certificate entry: the constructor copies its thirteen
 * arguments into fields as given, without checks, and the class declares no getters.
 */
package app.aldenix;

import java.io.Serializable;

/**
 * One entry of security.certificate in a network-config reply.
 */
public class Certificate implements Serializable {
   /**
    * type and version are raw integers from the reply.
    */
   private final int type;
   private final int version;
   private final String serialNumber;
   private final String signatureAlgorithm;
   private final String issuer;
   private final String issuerCn;
   /**
    * Validity bounds stay as the reply's strings; nothing here parses them or compares them with
    * the current time.
    */
   private final String notBefore;
   private final String notAfter;
   private final String subject;
   private final String subjectCn;
   private final String publicKeyAlgorithm;
   private final String fileName;
   private final String status;

   public Certificate(int type, int version, String serialNumber, String signatureAlgorithm, String issuer, String issuerCn, String notBefore,
                      String notAfter, String subject, String subjectCn, String publicKeyAlgorithm, String fileName, String status) {
      this.type = type;
      this.version = version;
      this.serialNumber = serialNumber;
      this.signatureAlgorithm = signatureAlgorithm;
      this.issuer = issuer;
      this.issuerCn = issuerCn;
      this.notBefore = notBefore;
      this.notAfter = notAfter;
      this.subject = subject;
      this.subjectCn = subjectCn;
      this.publicKeyAlgorithm = publicKeyAlgorithm;
      this.fileName = fileName;
      this.status = status;
   }
}
