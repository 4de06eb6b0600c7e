/*
 * Builds one comma-separated record about a call to an outside HTTP service and writes it at info
 * level to the logger named for these metrics. A caller starts with forUrl, chains the setters,
 * which fill one private DTO per instance, and ends with log, which writes the DTO's toString. The
 * order matters: message reads the response code already stored, so havingHttpResponseCode must
 * come first, and message must be called before log, because toString calls replaceAll on it.
 */
package com.minelia.core.elk.logger;

import com.minelia.core.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class ThirdPartyAPIMetricsLogger {
    private static final Logger LOG = LoggerFactory.getLogger("third-party-api-metrics-logger");

    /**
     * Holds every value until log writes it; each builder owns its own DTO, so one instance serves
     * one call.
     */
    ThirdPartyAPIMetricsDTO metricsDTO = new ThirdPartyAPIMetricsDTO();

    private ThirdPartyAPIMetricsLogger(String baseUrl) {
        metricsDTO.setBaseUrl(baseUrl);
    }

    public static ThirdPartyAPIMetricsLogger forUrl(String baseUrl) {
        return new ThirdPartyAPIMetricsLogger(baseUrl);
    }

    public ThirdPartyAPIMetricsLogger forScriptVersion(String scriptVersion) {
        metricsDTO.setScriptVersion(scriptVersion);
        return this;
    }

    public ThirdPartyAPIMetricsLogger inScript(String scriptName) {
        metricsDTO.setScriptName(scriptName);
        return this;
    }

    public ThirdPartyAPIMetricsLogger executedIn(long executionTime) {
        metricsDTO.setExecutionTime(executionTime);
        return this;
    }

    public ThirdPartyAPIMetricsLogger forSourceCode(String sourceCode) {
        // An empty source code becomes "-" so that its column in the record is never blank.
        metricsDTO.setSourceCode(StringUtils.isEmpty(sourceCode) ? "-" : sourceCode);
        return this;
    }

    public ThirdPartyAPIMetricsLogger forShippingSourceCode(String shippingSourceCode) {
        metricsDTO.setShippingSourceCode(StringUtils.isEmpty(shippingSourceCode) ? "-" : shippingSourceCode);
        return this;
    }

    public ThirdPartyAPIMetricsLogger message(String message) {
        // resolve returns null for a code Spring does not know, including 0 when no code was set,
        // and then the caller's text is kept. With 200 and "ok" the message becomes "200 : OK";
        // with 500 and an empty text it becomes "500 : Internal Server Error"; with 500 and
        // "timeout" it stays "timeout"; with 0 and an empty text it becomes "-".
        HttpStatus status = HttpStatus.resolve(metricsDTO.getHttpResponseCode());
        if (status != null && (status.is2xxSuccessful() || StringUtils.isEmpty(message))) {
            message = status.value() + " : " + status.getReasonPhrase();
        }
        metricsDTO.setMessage(StringUtils.isEmpty(message) ? "-" : message);
        return this;
    }

    public ThirdPartyAPIMetricsLogger havingHttpResponseCode(int httpResponseCode) {
        metricsDTO.setHttpResponseCode(httpResponseCode);
        return this;
    }

    public void log() {
        LOG.info(metricsDTO.toString());
    }

    private static class ThirdPartyAPIMetricsDTO {
        private String scriptName;
        private String scriptVersion;
        private String baseUrl;
        private long executionTime;
        private String sourceCode;
        private String message;
        private int httpResponseCode;
        private String shippingSourceCode;

        public String getScriptName() {
            return scriptName;
        }

        public void setScriptName(String scriptName) {
            this.scriptName = scriptName;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public long getExecutionTime() {
            return executionTime;
        }

        public void setExecutionTime(long executionTime) {
            this.executionTime = executionTime;
        }

        public String getSourceCode() {
            return sourceCode;
        }

        public void setSourceCode(String sourceCode) {
            // This substitutes "-" for an empty value too, so the check in forSourceCode and this
            // one give the same result.
            this.sourceCode = StringUtils.isEmpty(sourceCode) ? "-" : sourceCode;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getScriptVersion() {
            return scriptVersion;
        }

        public void setScriptVersion(String scriptVersion) {
            this.scriptVersion = scriptVersion;
        }

        public int getHttpResponseCode() {
            return httpResponseCode;
        }

        public void setHttpResponseCode(int responseCode) {
            this.httpResponseCode = responseCode;
        }

        public String getShippingSourceCode() {
            return shippingSourceCode;
        }

        public void setShippingSourceCode(String shippingSourceCode) {
            this.shippingSourceCode = shippingSourceCode;
        }

        @Override
        public String toString() {
            // Fields come in a fixed order after a leading comma, with the base URL quoted;
            // newlines in the message become spaces so the record stays on one line. Example:
            // ",orders,2,"base",120,-,-,200,200 : OK".
            return "," + scriptName + "," + scriptVersion + ",\"" + baseUrl + "\"," + executionTime + "," + sourceCode + "," + shippingSourceCode + "," + httpResponseCode + "," + message.replaceAll("[\\n]", " ");
        }
    }
}
