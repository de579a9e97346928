// Stand-in for Parse's hosted analytics: each event the app tracks is kept as an AnalyticsEvent row
// {name, dimensions}, so that what the app sends can be seen. Parse is the global that parse-server sets.
module.exports = {
  appOpened: () => Promise.resolve({}),
  trackEvent: (name, body) => new Parse.Object('AnalyticsEvent')
    .save({ name, dimensions: body.dimensions || {} }, { useMasterKey: true })
    .then(() => ({})),
};
