# Tells a CR's subscribers of a relation of it made or removed (Trigger.subscriptionRelationTrigger):
#   ratlperl subscriptionRelationTrigger.pl <trigger file>
# The mail is the one subscriptionTrigger.pl sends, which names the relation the trigger file holds.
do './subscriptionTrigger.pl';
die $@ if $@;
