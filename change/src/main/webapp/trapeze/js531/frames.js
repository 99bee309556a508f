// What PTweb's frame templates share (templates/pt/include/base_templates/session_head.html declares
// token, role, user and database).

// The URL of a PTweb form for the session of this page.
function ptweb(action, template) {
	return 'PTweb?ACTION_FLAG=' + action + '&TEMPLATE_FLAG=' + template + '&token=' + encodeURIComponent(token)
			+ '&role=' + encodeURIComponent(role) + '&database=' + encodeURIComponent(database);
}

// Loads a PTweb form into a frame of the frame set.
function show(frame, action, template) {
	parent.frames[frame].location = ptweb(action, template);
	return false;
}
