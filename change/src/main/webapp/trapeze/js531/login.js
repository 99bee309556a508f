// What the login pages (forms/login.jsp, forms/relogin.jsp) share.

// The credentials travel as factor:n1,n2,... (RequestParameters.unencodePassword).
function encode(text) {
	var factor = 2 + Math.floor(Math.random() * 8), codes = [];
	for (var i = 0; i < text.length; i++)
		codes.push(text.charCodeAt(i) * factor);
	return factor + ':' + codes.join(',');
}

function field(id) {
	return document.getElementById(id);
}

function showError(message) {
	field('loginError').innerHTML = message;
}

// After a login: the frame set of the token's user (FramesetLoader), which keeps the login's user name, database
// and role in the login cookie.
function openFrameset(contextPath, token) {
	top.location = contextPath + '/framesetLoader.do?method=createLoginCookie&frameName=panelAndDialog&token='
		+ encodeURIComponent(token) + '&userName=' + encodeURIComponent(field('userName').value) + '&database='
		+ encodeURIComponent(field('database').value) + '&role=' + encodeURIComponent(field('role').value)
		+ '&isLaunchInCurrentWindowSet=true';
}
