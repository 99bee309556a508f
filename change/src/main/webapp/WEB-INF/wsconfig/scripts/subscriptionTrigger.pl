# Tells a CR's subscribers of a change to it (Trigger.subscriptionTrigger), or of a relation of it made or
# removed (through subscriptionRelationTrigger.pl):
#   ratlperl subscriptionTrigger.pl <trigger file>
# The trigger file names the SMTP server ([SMTP_SERVER], host or host:port), the sender, the subscribers'
# addresses (comma-separated), the CR, the server's URL and each attribute of the change with its value, or
# the relation with its other end.
use strict;
use warnings;
use Encode qw(encode);
use Net::SMTP;

my $file = shift;
open(my $in, '<:encoding(UTF-8)', $file) or die "Cannot read the trigger file $file: $!\n";
my $xml = do { local $/; <$in> };
close($in);
my %data = $xml =~ m{<(trigger_\w+)>([^<]*)</\1>}g;

my $cr = $data{trigger_object_id} || $data{trigger_from_object};
my $body = !$data{trigger_relation_action} ? "$data{trigger_user} changed CR $cr:\n\n"
	: "$data{trigger_user} " . ($data{trigger_relation_action} eq 'CREATE_RELATION' ? 'related' : 'unrelated')
		. " CR $cr and $data{trigger_to_object} ($data{trigger_relation_name}).\n";
while ($xml =~ m{<trigger_attr_name>([^<]*)</trigger_attr_name>\s*<trigger_attr_value>([^<]*)</trigger_attr_value>}g) {
	$body .= "  $1: $2\n";
}
$body .= "\n$data{trigger_base_url}/PTweb?ACTION_FLAG=problem_show_form&TEMPLATE_FLAG=DefaultCRShow&problem_number=$cr\n";

my @to = grep { length } split(/,/, $data{trigger_subscriber_email_list});
my $smtp = Net::SMTP->new($data{trigger_smtp_server}, Timeout => 30) or die "Cannot reach the SMTP server $data{trigger_smtp_server}\n";
$smtp->mail($data{trigger_from_email_addr}) && $smtp->to(@to) && $smtp->data()
	&& $smtp->datasend(encode('UTF-8', "From: $data{trigger_from_email_addr}\nTo: " . join(', ', @to)
		. "\nSubject: Change: CR $cr was changed\nContent-Type: text/plain; charset=UTF-8\n\n$body"))
	&& $smtp->dataend() or die "The SMTP server refused the mail to @to: " . $smtp->message() . "\n";
$smtp->quit();
