// Stand-in for the maker's Parse cloud code, which can't be had: the one function the app calls.
// sendPushToAppAdmin stores the message as a Question object for the app admin; delivering a push
// to the admin's device is a service that is not rebuilt here.
Parse.Cloud.define('sendPushToAppAdmin', async (request) => {
  const p = request.params;
  const question = new Parse.Object('Question');
  question.set('packageName', p.packageName);
  question.set('sendUserId', p.sendUserId);
  question.set('sendUserNick', p.sendUserNick);
  question.set('message', p.message);
  question.set('sendDate', p.sendDate);
  question.set('receiveUserId', 'AppAdmin');
  await question.save(null, { useMasterKey: true });
  return 'sent';
});
