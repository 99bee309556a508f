<%@ page contentType="application/rdf+xml; charset=UTF-8" trimDirectiveWhitespaces="true" %><?xml version="1.0" encoding="UTF-8"?>
<%-- The root services document (RootServicesAction): where the OSLC CM catalog and the OAuth URLs are. --%>
<rdf:Description rdf:about="${requestScope.aboutUrl}"
    xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#"
    xmlns:dc="http://purl.org/dc/terms/"
    xmlns:jfs="http://jazz.net/xmlns/prod/jazz/jfs/1.0/"
    xmlns:oslc_cm="http://open-services.net/xmlns/cm/1.0/">
  <oslc_cm:cmServiceProviders rdf:resource="${requestScope.restUrl}"/>
<% if (request.getAttribute("rqmUrl") != null) { %>
  <jfs:friendUrl rdf:resource="${requestScope.rqmUrl}"/>
<% } %>
  <jfs:oauthRealmName>${requestScope.oauthRealmName}</jfs:oauthRealmName>
  <jfs:oauthDomain>${requestScope.oauthDomain}</jfs:oauthDomain>
  <jfs:oauthRequestConsumerKeyUrl rdf:resource="${requestScope.oauthRequestConsumerKeyUrl}"/>
  <jfs:oauthApprovalModuleUrl rdf:resource="${requestScope.oauthApprovalModuleUrl}"/>
  <jfs:oauthRequestTokenUrl rdf:resource="${requestScope.oauthRequestTokenUrl}"/>
  <jfs:oauthUserAuthorizationUrl rdf:resource="${requestScope.oauthUserAuthorizationUrl}"/>
  <jfs:oauthAccessTokenUrl rdf:resource="${requestScope.oauthAccessTokenUrl}"/>
</rdf:Description>
