/*
 * Serializable code and name pair. Both fields start as empty strings, so the getters return ""
 * rather than null until a setter runs.
 */
package bz.itp.PasPay.classes.customObject;

import java.io.Serializable;

public class Bank implements Serializable {

        private String code = "";
        private String name = "";

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCode(String code) {
            this.code = code;
        }

}
