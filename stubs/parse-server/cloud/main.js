// Stand-in for the app's server-side cloud code: the four functions and the trigger the app relies on.
// No push service exists here, so each push is recorded as a PushRecord row {channel, data}.

// Phones are compared digits only: users are stored without '+', synced contacts are E.164.
const digits = phone => String(phone || '').replace(/\D/g, '');

// Gender keys of the app's Gender enum: 0 male, 1 female.
const genderKey = name => (name === 'female' ? 1 : 0);

const recordPush = (channel, data) => new Parse.Object('PushRecord').save({ channel, data }, { useMasterKey: true });

Parse.Cloud.define('isRegisteredCheck', async request => {
  const phone = request.params.phone_number;
  if (!phone) {
    return 'false';
  }
  const user = await new Parse.Query('MoleUserObject').equalTo('phone', phone).first({ useMasterKey: true });
  return user ? 'true' : 'false';
});

Parse.Cloud.define('getImageUrl', async request => {
  const upload = await new Parse.Query('ImageUpload').equalTo('guid', request.params.image_guid).first({ useMasterKey: true });
  if (!upload) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no image for guid ' + request.params.image_guid);
  }
  return upload.get('image_url');
});

// contacts: JSON list of {name, phone, id}; answers {"molers": [...]} as a string, the contacts echoed as sent.
Parse.Cloud.define('syncContacts', async request => {
  const contacts = JSON.parse(request.params.contacts || '[]');
  const users = {};
  (await new Parse.Query('MoleUserObject').findAll({ useMasterKey: true })).forEach(user => {
    users[digits(user.get('phone'))] = user;
  });
  const molers = [];
  contacts.forEach(contact => {
    const user = digits(contact.phone) && users[digits(contact.phone)];
    if (user) {
      molers.push({
        objectId: user.id,
        gender: genderKey(user.get('gender')),
        contact: { id: contact.id, name: contact.name, phone: contact.phone },
      });
    }
  });
  return JSON.stringify({ molers });
});

// One wallpaper push per recipient, on the channel each user's installation holds ("user_" + objectId).
Parse.Cloud.define('sendToFriends', async request => {
  const p = request.params;
  ['sender_object_id', 'sender_name', 'sender_phone', 'friends_list', 'image_url', 'image_caption'].forEach(key => {
    if (p[key] == null) {
      throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'missing ' + key);
    }
  });
  const data = {
    push_type: 'wallpaper',
    sender_object_id: p.sender_object_id,
    sender_name: p.sender_name,
    sender_phone: p.sender_phone,
    image_url: p.image_url,
    image_caption: p.image_caption,
  };
  // Uploaded images also carry their guid; images found online have none.
  const upload = await new Parse.Query('ImageUpload').equalTo('image_url', p.image_url).first({ useMasterKey: true });
  if (upload) {
    data.image_guid = upload.get('guid');
  }
  const friends = JSON.parse(p.friends_list);
  for (const friend of friends) {
    await recordPush('user_' + friend.objectId, data);
  }
  return 'sent to ' + friends.length;
});

// A new user: a friend-joined push to the installations that hold the number as a non-moler contact.
Parse.Cloud.afterSave('MoleUserObject', async request => {
  const user = request.object;
  if (user.existed()) {
    return;
  }
  const phone = '+' + digits(user.get('phone'));
  await recordPush('f_' + phone, {
    push_type: 'friend_joined',
    phone: phone,
    name: user.get('name'),
    gender: user.get('gender'),
  });
});
